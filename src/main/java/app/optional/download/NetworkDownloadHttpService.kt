/*
 * Gives the downloader library HTTP connections made through the TTNet network stack.
 * downloadWithConnection checks the URL and builds the request headers. It then splits the URL
 * into a base, a path and a query map, creates an INetworkApi for that base and runs a download
 * call synchronously. When the response has a body, it is wrapped in an AbsDownloadHttpConnection.
 * Through it the downloader reads the stream, response code and headers, changes the speed limit
 * while the download runs, and cancels or ends the call. An invalid URL, a missing API, a null
 * call or a response without a body all return null.
 */
package app.optional.download

import android.text.TextUtils
import com.bytedance.common.utility.reflect.Reflect
import com.bytedance.ttnet.INetworkApi
import com.bytedance.ttnet.http.RequestContext
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.ss.android.socialbase.downloader.network.AbsDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpService
import app.main.AppInfo
import app.main.HttpHeaderPair
import app.main.HttpResponse
import app.main.ServiceLocator
import app.main.UrlSplitter
import app.main.UrlValidator
import java.io.InputStream

class NetworkDownloadHttpService : IDownloadHttpService {
    
    override fun downloadWithConnection(
        maxBytes: Int,
        url: String?,
        extraHeaders: List<HttpHeader>?
    ): IDownloadHttpConnection? {
        // Rejected URLs return null before any headers or network objects are built.
        if (UrlValidator.isInvalid(url)) {
            return null
        }
        
        val finalHeaders = mutableListOf<HttpHeaderPair>()
        
        var defaultUserAgent = AppInfo.getUserAgent()
        // An empty user agent is replaced by a fixed value, so the User-Agent header is never
        // empty.
        if (TextUtils.isEmpty(defaultUserAgent)) {
            defaultUserAgent = "User-Agent"
        }
        finalHeaders.add(HttpHeaderPair("User-Agent", defaultUserAgent))
        
        // A speed limit passed as a header also becomes the request's throttle
        var throttleNetSpeed: Long = 0
        extraHeaders?.forEach { header ->
            if ("extra_throttle_net_speed" == header.name && header.value != null) {
                // The value must be numeric, because toLong throws NumberFormatException and
                // aborts the request; if the header appears more than once, the last one wins.
                throttleNetSpeed = header.value!!.toLong()
            }
            // Every caller header, including the throttle header itself, is forwarded in its
            // original order after User-Agent.
            finalHeaders.add(HttpHeaderPair(header.name, header.value))
        }
        
        // Identity encoding asks for a body without content coding, so the stream carries the file
        // bytes as stored.
        finalHeaders.add(HttpHeaderPair("Accept-Encoding", "identity"))
        
        val queryMap = mutableMapOf<String, String>()
        // queryMap starts empty here and is later sent as the call's query parameters alongside
        // the path.
        val urlParts = UrlSplitter.split(url, queryMap)
        val baseUrl = urlParts.first
        val path = urlParts.second
        
        val networkApi = ServiceLocator.createService(baseUrl, INetworkApi::class.java)
        val requestContext = RequestContext().apply {
            // The speed limit stays 0 when no throttle header was supplied.
            throttle_net_speed = throttleNetSpeed
        }
        
        if (networkApi != null) {
            val call = networkApi.downloadFile(
                false,
                maxBytes,
                path,
                queryMap,
                finalHeaders,
                requestContext
            ) ?: return null
            
            // Exceptions from execute are printed and then rethrown, so the downloader sees the
            // failure instead of a null connection.
            val response: HttpResponse = try {
                call.execute()
            } catch (e: Exception) {
                e.printStackTrace()
                throw e
            }
            
            val body = response.body()
            if (body != null) {
                // The stream is taken once and shared by getInputStream and end.
                val inputStream = body.`in`()
                return object : AbsDownloadHttpConnection() {
                    override fun setThrottleNetSpeedWhenRunning(speed: Long) {
                        // Updates the speed limit of the running call by reflection
                        Reflect.on(call).call(
                            "setThrottleNetSpeed",
                            arrayOf<Class<*>>(java.lang.Long.TYPE),
                            arrayOf<Any>(speed)
                        )
                    }
                    
                    override fun getInputStream(): InputStream = inputStream
                    
                    override fun getResponseHeaderField(name: String): String? {
                        // Lookup ignores letter case and returns the first matching header.
                        return findHeaderValue(response.headers(), name)
                    }
                    
                    override fun getResponseCode(): Int = response.code()
                    
                    override fun cancel() {
                        try {
                            call.cancel()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                    
                    // Ending cancels the call unless it is already canceled and then closes the
                    // stream. Each step catches its own errors, so a failed cancel still lets the
                    // stream close.
                    override fun end() {
                        try {
                            if (!call.isCanceled()) {
                                call.cancel()
                            }
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                        
                        try {
                            inputStream?.close()
                        } catch (e: Throwable) {
                            e.printStackTrace()
                        }
                    }
                }
            }
        }
        
        // Reached when no network API could be created for the base URL or the response had no
        // body.
        return null
    }
    
    /**
     * Null headers, or a null or empty key, give null.
     */
    private fun findHeaderValue(headers: List<HttpHeaderPair>?, key: String?): String? {
        headers?.forEach { header ->
            if (!key.isNullOrEmpty() && key.equals(header.name, ignoreCase = true)) {
                return header.value
            }
        }
        return null
    }
}
