/*
 * Flags strings that are not usable as http or https URLs.
 */
package app.main

object UrlValidator {

    /**
     * url 为空或不是 http(s) 地址时无效
     */
    fun isInvalid(url: String?): Boolean {
        return url.isNullOrEmpty() || !(url.startsWith("http://") || url.startsWith("https://"))
    }
}
