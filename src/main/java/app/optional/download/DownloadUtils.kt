/*
 * Stateless helpers for the download module. They work out where files are stored, with the app's
 * external download directory as the fallback, and look up a downloader task id for a URL and path
 * pair. They also translate the downloader's DownloadInfo status codes into the module's
 * DownloadState values when building DownloadData. Finally, they report download outcomes to the
 * monitoring service, adding error details only for failures. Only the directory and id lookups
 * need a Context.
 */
package app.optional.download

import android.content.Context
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.DownloadState
import com.bytedance.ttgame.sdk.module.core.internal.GameSdkConfig
import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.model.DownloadInfo
import org.json.JSONObject
import timber.log.Timber

object DownloadUtils {
    
    fun getDownloadDir(context: Context): String? {
        // getExternalFilesDir returns null when external storage is unavailable, and the caller
        // then gets null.
        val downloadDir = context.getExternalFilesDir(DIR_NAME) ?: return null
        if (!downloadDir.exists()) {
            try {
                // The path is returned whether or not mkdir succeeded.
                downloadDir.mkdir()
            } catch (e: Exception) {
                Timber.tag(LOG_TAG).e(e)
            }
        }
        return downloadDir.absolutePath
    }
    
    fun getDownloadId(context: Context, url: String, path: String): Int {
        return Downloader.getInstance(context).getDownloadId(url, path)
    }
    
    /**
     * An empty string means there is no usable location: either the context is null, or no path
     * was given and no download directory exists. A non-empty filePath is returned unchanged; a
     * null or empty one falls back to the download directory.
     */
    fun resolveDownloadPath(context: Context?, filePath: String?): String {
        if (context == null) {
            return ""
        }
        return if (filePath.isNullOrEmpty()) {
            getDownloadDir(context).takeUnless { it.isNullOrEmpty() } ?: ""
        } else {
            filePath
        }
    }
    
    fun toDownloadData(info: DownloadInfo): DownloadData {
        // Maps the downloader's status codes to the module's download states
        val status = when (info.status) {
            -4 -> DownloadState.DOWNLOAD_DELETE
            -3 -> DownloadState.DOWNLOAD_SUCCESS
            -2 -> DownloadState.DOWNLOAD_PAUSE
            -1 -> DownloadState.DOWNLOAD_FAILED
            3 -> DownloadState.DOWNLOAD_INIT
            4 -> DownloadState.DOWNLOAD_ING
            5 -> DownloadState.DOWNLOAD_RETRY
            7 -> DownloadState.DOWNLOAD_DELAY_RETRY
            else -> info.status
        }
        
        // Any status code not in the mapping passes through unchanged. The fields are given by
        // position: connection URL, mapped state, file name, bytes downloaded so far and total
        // bytes.
        return DownloadData(
            info.connectionUrl,
            status,
            info.name,
            info.curBytes,
            info.totalBytes
        )
    }
    
    /**
     * errorCode and errorMsg are used only when status is STATE_FAILED and are ignored for any
     * other status.
     */
    fun reportDownloadStatus(status: Int, url: String, errorCode: Int? = null, errorMsg: String? = null) {
        val category = JSONObject().apply {
            put(KEY_STATUS, status)
        }
        
        val extra = JSONObject().apply {
            put(KEY_URL, url)
            put(KEY_SDK_OPEN_ID, GameSdkConfig.getUniqueId())
            if (status == DownloadStateCodes.STATE_FAILED) {
                // In org.json, putting a null value removes the key, so a failure reported without
                // a code or message simply leaves those keys out.
                put(KEY_ERROR_CODE, errorCode)
                put(KEY_ERROR_MSG, errorMsg)
            }
        }
        
        val logExtra = JSONObject().apply {
            put(KEY_EXTRA, extra)
        }
        
        // The status goes in the category object, and the URL, open id and error details are
        // nested under extra in the log object; the metric argument is null.
        MonitorManager.monitorEvent(
            EVENT_DOWNLOAD_STATUS,
            category,
            null,
            logExtra
        )
    }
}
