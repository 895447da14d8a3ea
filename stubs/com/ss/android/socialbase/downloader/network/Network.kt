// Stand-in for the maker's downloader library: the HTTP service it downloads through.
package com.ss.android.socialbase.downloader.network

import com.ss.android.socialbase.downloader.model.HttpHeader
import java.io.InputStream

interface IDownloadHttpService {
    fun downloadWithConnection(maxBytes: Int, url: String?, extraHeaders: List<HttpHeader>?): IDownloadHttpConnection?
}

interface IDownloadHttpConnection {
    fun getInputStream(): InputStream
    fun getResponseHeaderField(name: String): String?
    fun getResponseCode(): Int
    fun cancel()
    fun end()
}

abstract class AbsDownloadHttpConnection : IDownloadHttpConnection {
    open fun setThrottleNetSpeedWhenRunning(speed: Long) {}
}
