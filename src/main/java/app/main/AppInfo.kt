/*
 * Reads the JVM's http.agent property, giving an empty string when unset.
 */
package app.main

object AppInfo {

    /**
     * 系统的 HTTP User-Agent
     */
    fun getUserAgent(): String {
        return System.getProperty("http.agent").orEmpty()
    }
}
