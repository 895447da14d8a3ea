// Stand-in for the maker's retrofit library: turns an annotated interface into HTTP calls over HttpURLConnection,
// with Gson for typed bodies and a stream, limited to the call's speed in bytes per second, for TypedInput.
package com.bytedance.retrofit2

import app.main.HttpHeaderPair
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.HeaderList
import com.bytedance.retrofit2.http.Query
import com.bytedance.retrofit2.http.QueryMap
import com.bytedance.retrofit2.http.Url
import com.bytedance.ttnet.http.RequestContext
import com.google.gson.Gson
import java.io.FilterInputStream
import java.io.InputStream
import java.lang.reflect.ParameterizedType
import java.lang.reflect.Proxy
import java.lang.reflect.Type
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

interface Call<T> {
    fun execute(): Response<T>
    fun cancel()
    fun isCanceled(): Boolean
}

class Response<T>(private val code: Int, private val headers: List<HttpHeaderPair>, private val body: T?) {
    fun code() = code
    fun headers() = headers
    fun body() = body
}

class TypedInput(private val stream: InputStream) {
    fun `in`() = stream
}

class Retrofit(private val baseUrl: String) {

    @Suppress("UNCHECKED_CAST")
    fun <T> create(api: Class<T>): T = Proxy.newProxyInstance(api.classLoader, arrayOf(api)) { _, method, args ->
        var path = method.getAnnotation(GET::class.java).value
        val query = mutableListOf<String>()
        val headers = mutableListOf<HttpHeaderPair>()
        var speed = 0L
        method.parameterAnnotations.forEachIndexed { i, annotations ->
            val arg = args[i]
            when (val annotation = annotations.firstOrNull()) {
                is Query -> if (arg != null) query += encode(annotation.value) + "=" + encode(arg.toString())
                is QueryMap -> (arg as Map<String, String>).forEach { (k, v) -> query += encode(k) + "=" + encode(v) }
                is HeaderList -> headers += arg as List<HttpHeaderPair>
                is Url -> path = arg as String
                else -> if (arg is RequestContext) speed = arg.throttle_net_speed
            }
        }
        val url = baseUrl.trimEnd('/') + path + (if (query.isEmpty()) "" else "?" + query.joinToString("&"))
        HttpCall<Any>(URL(url), headers, (method.genericReturnType as ParameterizedType).actualTypeArguments[0], speed)
    } as T

    private fun encode(s: String) = URLEncoder.encode(s, "UTF-8")
}

class HttpCall<T>(
    private val url: URL,
    private val headers: List<HttpHeaderPair>,
    private val bodyType: Type,
    @Volatile private var speed: Long
) : Call<T> {
    @Volatile private var connection: HttpURLConnection? = null
    @Volatile private var canceled = false

    @Suppress("UNCHECKED_CAST")
    override fun execute(): Response<T> {
        val c = url.openConnection() as HttpURLConnection
        connection = c
        headers.forEach { header -> header.value?.let { c.setRequestProperty(header.name, it) } }
        val code = c.responseCode
        val stream = (if (code >= 400) c.errorStream else c.inputStream) ?: InputStream.nullInputStream()
        val responseHeaders = c.headerFields.filterKeys { it != null }.map { (k, v) -> HttpHeaderPair(k, v.firstOrNull()) }
        val body = if (bodyType == TypedInput::class.java) TypedInput(Throttled(stream))
        else stream.reader().use { Gson().fromJson<T>(it, bodyType) }
        return Response(code, responseHeaders, body as T)
    }

    override fun cancel() {
        canceled = true
        connection?.disconnect()
    }

    override fun isCanceled() = canceled

    fun setThrottleNetSpeed(speed: Long) {
        this.speed = speed
    }

    private inner class Throttled(stream: InputStream) : FilterInputStream(stream) {
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val limit = speed
            val n = super.read(b, off, if (limit > 0) minOf(len.toLong(), limit).toInt() else len)
            if (n > 0 && limit > 0) Thread.sleep((n * 1000L + limit - 1) / limit)
            return n
        }
    }
}
