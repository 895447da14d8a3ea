// Stand-in for the maker's downloader library: a download task's settings and state.
package com.ss.android.socialbase.downloader.model

class DownloadInfo {
    var id = 0
    var url = ""
    var connectionUrl = ""
    var name = ""
    var savePath: String? = null
    var md5: String? = null
    var backUpUrls: List<String>? = null
    var expectFileLength = 0L
    var isOnlyWifi = false
    @Volatile var throttleNetSpeed = 0L
    var retryCount = 0
    var minProgressTimeMsInterval = 0
    var monitorScene: String? = null
    var needSDKMonitor = false

    /** 3 connecting, 4 downloading, 5 retrying, -2 paused, -1 failed, -3 succeeded, -4 cancelled */
    @Volatile var status = 0
    @Volatile var curBytes = 0L
    @Volatile var totalBytes = 0L

    val isDownloadingStatus get() = status == 3 || status == 4 || status == 5
}

class HttpHeader(val name: String, val value: String?)
