/*
 * Status codes sent with monitoring events: 0 for success, 1 for failure.
 */
package app.optional.download

object DownloadStateCodes {
    const val STATE_SUCCESS = 0
    const val STATE_FAILED = 1
}
