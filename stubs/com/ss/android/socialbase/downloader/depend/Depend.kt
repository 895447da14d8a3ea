// Stand-in for the maker's downloader library: the listener, settings and monitor interfaces it calls.
package com.ss.android.socialbase.downloader.depend

import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import org.json.JSONObject

abstract class AbsDownloadListener {
    open fun onStart(downloadInfo: DownloadInfo) {}
    open fun onProgress(downloadInfo: DownloadInfo) {}
    open fun onPause(downloadInfo: DownloadInfo?) {}
    open fun onCanceled(downloadInfo: DownloadInfo?) {}
    open fun onSuccessed(downloadInfo: DownloadInfo) {}
    open fun onFailed(downloadInfo: DownloadInfo, e: BaseException) {}
}

interface IDownloadSettings {
    fun get(): JSONObject
}

interface IDownloadMonitorListener {
    fun monitorEvent(serviceName: String, category: JSONObject?, extra: JSONObject?)
}
