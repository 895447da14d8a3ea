/*
 * Holds one download's status, progress, URL, file path, error and byte counts; listener callbacks
 * receive it.
 */
package com.bytedance.ttgame.module.download.api

class DownloadStatusInfo {
    var status: Int = 0
    var progress: Float? = 0f
    var currentUrl: String? = ""
    var filePath: String? = ""
    var errorMsg: String? = ""
    var errorCode: Int? = null
    var downloadedSize: Long = 0L
    var totalSize: Long = 0L
}
