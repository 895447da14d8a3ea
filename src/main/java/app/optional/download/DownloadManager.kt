/*
 * Wraps the shared Downloader engine in calls that start, pause, resume, cancel, query and
 * throttle tasks, each keyed by a URL plus a save folder, and most of them return 0 or an
 * ErrorCode. startDownload falls back to DownloadUtils.getDownloadDir when no folder is given,
 * while the other calls resolve the folder through DownloadUtils.resolveDownloadPath before
 * looking up the engine record. Progress and results reach the caller through
 * ForwardingDownloadListener, which turns engine callbacks into one reused DownloadStatusInfo. The
 * object-wide taskCount rises when startDownload creates or restarts a task and falls in the
 * listener on success, failure or cancel, and new tasks are refused once it reaches maxTaskCount.
 */
package app.optional.download

import android.content.Context

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadState
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.ErrorCode
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo

import java.util.concurrent.atomic.AtomicInteger

/**
 * 下载管理类，用于管理APP的下载任务以及获取下载进度
 *
 */
object DownloadManager {
    /**
     * 获取当前任务数
     */
    var taskCount = 0

    /**
     * 开始下载文件
     */
    fun startDownload(
        context: Context?,
        maxTaskCount: AtomicInteger,
        configInfo: DownloadConfig,
        listener: IDownloadListener?
    ): Int {
        // Status snapshot that the listener receives on the early failure returns below.
        val info = DownloadStatusInfo()
        var filePath: String? = configInfo.filePath
        // A null or empty configured path means the default download directory is used; if that is
        // empty too, the caller gets onFailed and ERROR_NO_FILE_PATH before any engine call.
        if (filePath == null || filePath.isEmpty()) {
            filePath = DownloadUtils.getDownloadDir(configInfo.context)
            if (filePath == null || filePath.isEmpty()) {
                info.status = DownloadState.DOWNLOAD_FAILED
                info.errorCode = ErrorCode.ERROR_NO_FILE_PATH
                info.errorMsg = "error_no_file_path"
                listener?.onFailed(info)
                return ErrorCode.ERROR_NO_FILE_PATH
            }
        }
        // 判断下载任务是否已经存在
        val downloadInfo = Downloader.getInstance(configInfo.context)
            .getDownloadInfo(configInfo.url, filePath)
        // An existing engine record for the same URL and folder is reused instead of creating a
        // second task, and its byte counts are copied into info.
        if (downloadInfo != null) {
            info.status = DownloadState.DOWNLOAD_ING
            info.currentUrl = downloadInfo.connectionUrl
            info.filePath = downloadInfo.savePath
            info.downloadedSize = downloadInfo.curBytes
            info.totalSize = downloadInfo.totalBytes
            // 如果totalSize为0，progress会为NaN(Not a Number)
            if (downloadInfo.totalBytes != 0L) {
                // Multiplying by 1.0 forces floating-point division, so curBytes 512 and
                // totalBytes 2048 give 0.25 instead of the integer result 0.
                info.progress =
                    (downloadInfo.curBytes * 1.0 / downloadInfo.totalBytes).toFloat()
            }
            // A task that is already running only gets this caller's listener attached, and
            // ERROR_REPEAT_TASK is returned without touching taskCount.
            if (downloadInfo.isDownloadingStatus) {
                Downloader.getInstance(context).setMainThreadListener(
                    downloadInfo.id,
                    ForwardingDownloadListener(listener)
                )
                return ErrorCode.ERROR_REPEAT_TASK
            } else if (Downloader.getInstance(context).canResume(downloadInfo.id)) {
                // 根据已有任务的状态决定重新开始、恢复或直接视为完成
                when (downloadInfo.status) {
                    -4, -1 -> {
                        // Statuses -4 and -1 restart the task, which counts as a new active task,
                        // so taskCount rises.
                        Downloader.getInstance(context).restart(downloadInfo.id)
                        taskCount++
                        info.status = DownloadState.DOWNLOAD_ING
                    }

                    -3 -> {
                        // Status -3 is reported as success with no engine call.
                        info.status = DownloadState.DOWNLOAD_SUCCESS
                    }

                    -2 -> {
                        // Status -2 resumes the task without changing taskCount. Any other status
                        // leaves the task as it is.
                        Downloader.getInstance(context).resume(downloadInfo.id)
                        info.status = DownloadState.DOWNLOAD_ING
                    }

                    else -> {}
                }
                // Whatever the status branch did, the listener is attached and ERROR_REPEAT_TASK
                // is returned, so a resumable record never reaches the task-limit check. A record
                // that cannot be resumed falls through and is created again below.
                Downloader.getInstance(context).setMainThreadListener(
                    downloadInfo.id,
                    ForwardingDownloadListener(listener)
                )
                return ErrorCode.ERROR_REPEAT_TASK
            }
        }
        // 判断是否超过了最大任务数
        if (taskCount >= maxTaskCount.get()) {
            // The limit is read from the shared AtomicInteger on each call. With a limit of 3 and
            // taskCount already 3, a fourth new task is refused here and taskCount is left
            // unchanged.
            info.status = DownloadState.DOWNLOAD_FAILED
            info.errorCode = ErrorCode.ERROR_MAX_TASK_COUNT
            info.errorMsg = "error_max_task_count"
            listener?.onFailed(info)
            return ErrorCode.ERROR_MAX_TASK_COUNT
        }
        // 更新当前任务数
        taskCount++
        val task = Downloader.with(configInfo.context)
            .url(configInfo.url)
            .apply {
                // Backup URLs are passed only when the list is non-null and non-empty.
                if (configInfo.urlList != null && configInfo.urlList.size != 0) {
                    backUpUrls(configInfo.urlList)
                }
                val fileName: String? = configInfo.fileName
                if (fileName != null && fileName.isNotEmpty()) {
                    name(fileName)
                } else {
                    // Without a configured name, one is built from the current milliseconds, e.g.
                    // 123456 gives file_name123456.
                    name("file_name" + System.currentTimeMillis())
                }
                savePath(filePath)
                // An MD5 is set only when it is non-null and non-empty, so an empty string adds no
                // check.
                if (configInfo.md5Value != null) {
                    val md5Value: String? = configInfo.md5Value
                    if (md5Value != null && md5Value.isNotEmpty()) {
                        md5(md5Value)
                    }
                }
                minProgressTimeMsInterval(PROGRESS_INTERVAL_MS)
                retryCount(RETRY_COUNT)
                // The listener is bound before download() so that the caller receives the very
                // first onStart and onProgress events.
                mainThreadListener(ForwardingDownloadListener(listener))
                monitorScene("GSDK")
                needSDKMonitor(true)
            }.expectFileLength(configInfo.expectFileLength)
        task.onlyWifi(configInfo.onlyWifi)
        task.throttleNetSpeed(configInfo.throttleNetSpeed)
        // download() returns the engine id of the new task, and that id is passed straight to
        // forceDownloadIngoreRecommendSize.
        val downloadId = task.download()
        Downloader.getInstance(context)
            .forceDownloadIngoreRecommendSize(downloadId)
        // 0 only means the task was submitted; completion and failure arrive through the listener.
        return 0
    }

    /**
     * 暂停下载文件
     */
    fun pauseDownload(
        context: Context?,
        url: String,
        filePath: String?,
        listener: IDownloadListener?
    ): Int {
        // The task id is computed from the URL and the resolved folder. An empty resolved path
        // makes this a no-op that still returns 0, and the pause state is reported by the task's
        // own ForwardingDownloadListener.onPause.
        val realFilePath = DownloadUtils.resolveDownloadPath(context, filePath)
        if (!realFilePath.isNullOrEmpty()) {
            Downloader.getInstance(context)
                .pause(DownloadUtils.getDownloadId(context!!, url, realFilePath))
        }
        return 0
    }

    /**
     * 恢复下载文件
     */
    fun resumeDownload(
        context: Context?,
        maxTaskCount: AtomicInteger,
        url: String,
        filePath: String?,
        listener: IDownloadListener?
    ): Int {
        val realFilePath = DownloadUtils.resolveDownloadPath(context, filePath)
        val info = DownloadStatusInfo()
        // Unlike pause and cancel, an unresolvable folder is reported to the caller as a failure.
        if (realFilePath.isNullOrEmpty()) {
            info.status = DownloadState.DOWNLOAD_FAILED
            info.errorCode = ErrorCode.ERROR_NO_FILE_PATH
            info.errorMsg = "error_no_file_path"
            listener?.onFailed(info)
            return ErrorCode.ERROR_NO_FILE_PATH
        }
        var downloadInfo = Downloader.getInstance(context).getDownloadInfo(url, realFilePath)
        // When there is no record for this exact URL and folder, the first record for the URL
        // alone is used, so a task saved in another folder can still be resumed.
        if (downloadInfo == null) {
            val downloadInfoList = Downloader.getInstance(context).getDownloadInfoList(url)
            if (downloadInfoList != null && downloadInfoList.size > 0) {
                downloadInfo = downloadInfoList[0]
            }
        }
        if (downloadInfo != null) {
            if (!Downloader.getInstance(context).canResume(downloadInfo.id)) {
                // A record the engine cannot resume is rebuilt into a DownloadConfig from its own
                // stored settings and handed to startDownload, which applies the task limit and
                // returns that method's code.
                val downloadConfig = DownloadConfig.Builder(context!!, url)
                    .setFileName(downloadInfo.name)
                    .setFilePath(downloadInfo.savePath)
                    .setMD5(downloadInfo.md5)
                    .setUrlList(downloadInfo.backUpUrls)
                    .setExpectFileLength(downloadInfo.expectFileLength)
                    .setOnlyWifi(downloadInfo.isOnlyWifi)
                    .setThrottleNetSpeed(downloadInfo.throttleNetSpeed)
                    .build()
                return startDownload(context, maxTaskCount, downloadConfig, listener)
            }
            Downloader.getInstance(context).resume(downloadInfo.id)
            info.status = DownloadState.DOWNLOAD_ING
            info.currentUrl = downloadInfo.connectionUrl
            info.filePath = downloadInfo.savePath
            info.downloadedSize = downloadInfo.curBytes
            info.totalSize = downloadInfo.totalBytes
            if (downloadInfo.totalBytes != 0L) {
                info.progress =
                    (downloadInfo.curBytes * 1.0 / downloadInfo.totalBytes).toFloat()
            }
            // onResume is sent here directly, because ForwardingDownloadListener forwards no
            // resume event.
            listener?.onResume(info)
        }
        // Also returns 0 when no record was found at all, with no callback.
        return 0
    }

    /**
     * 取消下载文件
     */
    fun cancelDownload(
        context: Context?,
        url: String,
        filePath: String?,
        listener: IDownloadListener?
    ): Int {
        val info = DownloadStatusInfo()
        val realFilePath = DownloadUtils.resolveDownloadPath(context, filePath)
        if (!realFilePath.isNullOrEmpty()) {
            Downloader.getInstance(context)
                .cancel(DownloadUtils.getDownloadId(context!!, url, realFilePath))
            // The caller gets onCanceled at once, with only the status set. The task's attached
            // ForwardingDownloadListener, if it has one, sends its own onCanceled and lowers
            // taskCount.
            info.status = DownloadState.DOWNLOAD_DELETE
            listener?.onCanceled(info)
        }
        return 0
    }

    /**
     * 根据下载地址以及保存的文件路径获取下载详情
     *
     * @param context  上下文
     * @param url      下载url
     * @param filePath 文件下载路径的文件夹（注意参数必须是文件夹的路径，不是文件的路径）
     */
    fun getDownloadData(context: Context?, url: String, filePath: String?): DownloadData? {
        var downloadData: DownloadData? = null
        val realFilePath = DownloadUtils.resolveDownloadPath(context, filePath)
        if (realFilePath.isNullOrEmpty()) {
            return null
        }
        val downloadId = DownloadUtils.getDownloadId(context!!, url, realFilePath)
        val downloadInfo = Downloader.getInstance(context).getDownloadInfo(downloadId)
        if (downloadInfo != null) {
            downloadData = DownloadUtils.toDownloadData(downloadInfo)
        }
        return downloadData
    }

    /**
     * 设置指定下载任务最大下载速度
     */
    fun setThrottleNetSpeed(context: Context?, url: String, filePath: String?, speed: Long) {
        val realFilePath = DownloadUtils.resolveDownloadPath(context, filePath)
        // The speed change is skipped without notice when the folder cannot be resolved.
        if (realFilePath.isNullOrEmpty()) {
            return
        }
        val downloadId = DownloadUtils.getDownloadId(context!!, url, realFilePath)
        Downloader.getInstance(context).setThrottleNetSpeed(downloadId, speed)
    }

    // 目前下载的状态信息回调，仅会回调“开始下载、下载中、暂停、删除、下载成功、下载失败”的消息给外部应用
    class ForwardingDownloadListener(callback: IDownloadListener?) : AbsDownloadListener() {
        /**
         * One DownloadStatusInfo is reused for every callback of this listener, so fields set by
         * an earlier event, such as the URL, the sizes or the progress, stay set for later events.
         */
        private val statusInfo: DownloadStatusInfo = DownloadStatusInfo()
        private var listener: IDownloadListener? = null
        init {
            this.listener = callback
        }
        override fun onStart(downloadInfo: DownloadInfo) {
            // Each override first runs the AbsDownloadListener implementation, then updates
            // statusInfo and forwards it. onStart also clears errorMsg left by an earlier failure.
            super.onStart(downloadInfo)
            statusInfo.status = DownloadState.DOWNLOAD_ING
            statusInfo.currentUrl = downloadInfo.connectionUrl
            statusInfo.filePath = downloadInfo.savePath
            statusInfo.errorMsg = null
            listener?.onStart(statusInfo)
        }

        override fun onProgress(downloadInfo: DownloadInfo) {
            super.onProgress(downloadInfo)
            statusInfo.status = DownloadState.DOWNLOAD_ING
            statusInfo.downloadedSize = downloadInfo.curBytes
            statusInfo.totalSize = downloadInfo.totalBytes
            // With a total of 0, progress keeps its previous value instead of becoming NaN.
            if (downloadInfo.totalBytes != 0L) {
                val progress = (downloadInfo.curBytes * 1.0 / downloadInfo.totalBytes).toFloat()
                statusInfo.progress = progress
            }
            listener?.onProgress(statusInfo)
        }

        override fun onPause(downloadInfo: DownloadInfo?) {
            super.onPause(downloadInfo)
            statusInfo.status = DownloadState.DOWNLOAD_PAUSE
            listener?.onPause(statusInfo)
        }

        override fun onCanceled(downloadInfo: DownloadInfo?) {
            super.onCanceled(downloadInfo)
            // taskCount is lowered only while it is above zero, so a task that was never counted
            // cannot push it negative.
            if (taskCount > 0) {
                taskCount--
            }
            statusInfo.status = DownloadState.DOWNLOAD_DELETE
            listener?.onCanceled(statusInfo)
        }

        override fun onSuccessed(downloadInfo: DownloadInfo) {
            super.onSuccessed(downloadInfo)
            if (taskCount > 0) {
                taskCount--
            }
            statusInfo.status = DownloadState.DOWNLOAD_SUCCESS
            // On success, the downloaded size is set to the total and progress to MAX_PROGRESS,
            // whatever the last progress event reported.
            statusInfo.downloadedSize = downloadInfo.totalBytes
            statusInfo.totalSize = downloadInfo.totalBytes
            statusInfo.progress = MAX_PROGRESS
            listener?.onSuccess(statusInfo)
            // The success is also reported through DownloadUtils with the connection URL, after
            // the caller's callback.
            DownloadUtils.reportDownloadStatus(DownloadStateCodes.STATE_SUCCESS, downloadInfo.connectionUrl)
        }

        override fun onFailed(downloadInfo: DownloadInfo, e: BaseException) {
            super.onFailed(downloadInfo, e)
            if (taskCount > 0) {
                taskCount--
            }
            // The raw engine code and message are reported before they are translated for the
            // caller.
            DownloadUtils.reportDownloadStatus(DownloadStateCodes.STATE_FAILED, downloadInfo.connectionUrl, e.errorCode, e.errorMessage)
            var errorCode: Int
            var errorMsg: String?
            // 将下载库的错误码转换为对外的错误码
            when (e.errorCode) {
                // Only engine codes 1004, 1011, 1013, 1049 and 1006 map to specific ErrorCode
                // values; any other code, such as 1005, becomes ERROR_UNKNOWN with the message
                // error_unknown.
                1004 -> {
                    errorCode = ErrorCode.ERROR_HTTP_DATA
                    errorMsg = "error_http_data"
                }

                1011 -> {
                    errorCode = ErrorCode.ERROR_HTTPS_DATA
                    errorMsg = "error_https_data"
                }

                1013 -> {
                    errorCode = ErrorCode.ERROR_ONLY_WIFI
                    errorMsg = "error_only_wifi"
                }

                1049 -> {
                    errorCode = ErrorCode.ERROR_NETWORK_NOT_AVAILABLE
                    errorMsg = "error_network_not_available"
                }

                1006 -> {
                    errorCode = ErrorCode.ERROR_INSUFFICIENT_SPACE
                    errorMsg = "error_insufficient_space"
                }

                else -> {
                    errorCode = ErrorCode.ERROR_UNKNOWN
                    errorMsg = "error_unknown"
                }
            }
            statusInfo.status = DownloadState.DOWNLOAD_FAILED
            statusInfo.errorCode = errorCode
            statusInfo.errorMsg = errorMsg
            listener?.onFailed(statusInfo)
        }

    }
}
