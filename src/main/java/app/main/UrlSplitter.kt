/*
 * Splits a URL into its scheme-plus-authority origin and its raw path, decoding query parameters
 * into the caller's map as a side effect.
 */
package app.main

import java.net.URI
import java.net.URLDecoder

object UrlSplitter {

    /**
     * 将 url 拆分为 (域名, 路径)，query 参数放入 queryMap
     */
    fun split(url: String?, queryMap: MutableMap<String, String>): Pair<String, String> {
        val uri = URI(url)
        uri.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            // A pair without '=' gets an empty value and a repeated key keeps its last value, so
            // "a=1&b&a=2" gives a="2", b="".
            queryMap[decode(it.substringBefore('='))] = decode(it.substringAfter('=', ""))
        }
        return Pair("${uri.scheme}://${uri.rawAuthority}", uri.rawPath.ifEmpty { "/" })
    }

    private fun decode(value: String) = URLDecoder.decode(value, "UTF-8")
}
