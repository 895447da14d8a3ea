// Stand-in for the maker's downloader library: downloads through the IDownloadHttpService it was given,
// on a worker thread a task, into savePath/name, and calls the task's listener on the main looper.
package com.ss.android.socialbase.downloader.downloader

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Handler
import android.os.Looper
import com.ss.android.socialbase.downloader.depend.AbsDownloadListener
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener
import com.ss.android.socialbase.downloader.depend.IDownloadSettings
import com.ss.android.socialbase.downloader.exception.BaseException
import com.ss.android.socialbase.downloader.model.DownloadInfo
import com.ss.android.socialbase.downloader.model.HttpHeader
import com.ss.android.socialbase.downloader.network.AbsDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpConnection
import com.ss.android.socialbase.downloader.network.IDownloadHttpService
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

class DownloaderBuilder(context: Context?) {
    internal var monitorListener: IDownloadMonitorListener? = null
    internal var httpService: IDownloadHttpService? = null

    fun downloadMonitorListener(listener: IDownloadMonitorListener) = apply { monitorListener = listener }

    fun httpService(service: IDownloadHttpService) = apply { httpService = service }
}

object DownloadComponentManager {
    @Volatile private var setting: IDownloadSettings? = null

    fun setDownloadSetting(setting: IDownloadSettings) {
        this.setting = setting
    }

    fun getDownloadSetting() = setting
}

class DownloadTask internal constructor(private val context: Context?) {
    private val info = DownloadInfo()
    private var listener: AbsDownloadListener? = null

    fun url(url: String) = apply { info.url = url; info.connectionUrl = url }
    fun backUpUrls(urls: List<String>) = apply { info.backUpUrls = urls }
    fun name(name: String) = apply { info.name = name }
    fun savePath(path: String?) = apply { info.savePath = path }
    fun md5(md5: String) = apply { info.md5 = md5 }
    fun expectFileLength(length: Long) = apply { info.expectFileLength = length }
    fun retryCount(count: Int) = apply { info.retryCount = count }
    fun minProgressTimeMsInterval(ms: Int) = apply { info.minProgressTimeMsInterval = ms }
    fun onlyWifi(onlyWifi: Boolean) = apply { info.isOnlyWifi = onlyWifi }
    fun throttleNetSpeed(speed: Long) = apply { info.throttleNetSpeed = speed }
    fun mainThreadListener(listener: AbsDownloadListener) = apply { this.listener = listener }
    fun monitorScene(scene: String) = apply { info.monitorScene = scene }
    fun needSDKMonitor(need: Boolean) = apply { info.needSDKMonitor = need }

    fun download() = Downloader.getInstance(context).start(context, info, listener)
}

class Downloader private constructor() {

    private class Task(val context: Context?, val info: DownloadInfo, @Volatile var listener: AbsDownloadListener?) {
        @Volatile var run: Any? = null
        @Volatile var connection: IDownloadHttpConnection? = null
        @Volatile var force = false
        val file get() = File(info.savePath, info.name)
    }

    private val tasks = ConcurrentHashMap<Int, Task>()

    fun getDownloadId(url: String?, savePath: String?) = "$url $savePath".hashCode()

    fun getDownloadInfo(id: Int) = tasks[id]?.info

    fun getDownloadInfo(url: String?, savePath: String?) = getDownloadInfo(getDownloadId(url, savePath))

    fun getDownloadInfoList(url: String?) = tasks.values.map { it.info }.filter { it.url == url }

    fun setMainThreadListener(id: Int, listener: AbsDownloadListener?) {
        tasks[id]?.listener = listener
    }

    fun canResume(id: Int) = tasks[id]?.let { it.info.status == -2 || it.file.exists() } == true

    fun forceDownloadIngoreRecommendSize(id: Int) {
        tasks[id]?.force = true
    }

    fun setThrottleNetSpeed(id: Int, speed: Long) {
        val task = tasks[id] ?: return
        task.info.throttleNetSpeed = speed
        (task.connection as? AbsDownloadHttpConnection)?.setThrottleNetSpeedWhenRunning(speed)
    }

    fun pause(id: Int) {
        val task = tasks[id]?.takeIf { it.info.isDownloadingStatus } ?: return
        stop(task, -2)
        post(task) { it.onPause(task.info) }
    }

    fun cancel(id: Int) {
        val task = tasks[id] ?: return
        stop(task, -4)
        task.file.delete()
        post(task) { it.onCanceled(task.info) }
    }

    fun resume(id: Int) {
        tasks[id]?.takeUnless { it.info.isDownloadingStatus }?.let { run(it) }
    }

    fun restart(id: Int) {
        tasks[id]?.takeUnless { it.info.isDownloadingStatus }?.let { it.file.delete(); run(it) }
    }

    internal fun start(context: Context?, info: DownloadInfo, listener: AbsDownloadListener?): Int {
        info.id = getDownloadId(info.url, info.savePath)
        val task = Task(context, info, listener)
        tasks[info.id] = task
        task.file.delete()
        run(task)
        return info.id
    }

    private fun stop(task: Task, status: Int) {
        task.run = null
        task.info.status = status
        task.connection?.cancel()
    }

    private fun run(task: Task) {
        val token = Any()
        val info = task.info
        task.run = token
        info.status = 3
        thread {
            post(task) { it.onStart(info) }
            val error = if (info.isOnlyWifi && !onWifi(task.context)) BaseException(1013, "not on Wi-Fi") else fetch(task, token)
            when {
                task.run !== token -> if (info.status == -4) task.file.delete()
                error == null -> {
                    info.status = -3
                    monitor(task, "monitor_download_io", 0)
                    post(task) { it.onSuccessed(info) }
                }
                else -> {
                    info.status = -1
                    monitor(task, "monitor_download_io", error.errorCode)
                    post(task) { it.onFailed(info, error) }
                }
            }
        }
    }

    /** Tries the url, then each backup url, each retryCount more times; null when done or stopped. */
    private fun fetch(task: Task, token: Any): BaseException? {
        var error: BaseException? = null
        for (url in listOf(task.info.url) + task.info.backUpUrls.orEmpty()) repeat(task.info.retryCount + 1) {
            if (task.run !== token) return null
            if (error != null) task.info.status = 5
            try {
                transfer(task, token, url)
                return null
            } catch (e: Exception) {
                error = e as? BaseException ?: BaseException(ERROR_OTHER, e.toString())
            }
        }
        return error
    }

    private fun transfer(task: Task, token: Any, url: String) {
        val info = task.info
        val file = task.file
        val have = file.length()
        val headers = mutableListOf<HttpHeader>()
        if (have > 0) headers += HttpHeader("Range", "bytes=$have-")
        val speed = info.throttleNetSpeed
        if (speed > 0) headers += HttpHeader("extra_throttle_net_speed", speed.toString())
        val connection = builder?.httpService?.downloadWithConnection(0, url, headers)
            ?: throw BaseException(ERROR_OTHER, "no connection to $url")
        task.connection = connection
        try {
            if (info.throttleNetSpeed != speed) {
                (connection as? AbsDownloadHttpConnection)?.setThrottleNetSpeedWhenRunning(info.throttleNetSpeed)
            }
            val code = connection.getResponseCode()
            monitor(task, "monitor_download_connect", code)
            if (code != 200 && code != 206) throw BaseException(ERROR_OTHER, "HTTP $code from $url")
            val from = if (code == 206) have else 0L
            info.connectionUrl = url
            info.curBytes = from
            info.totalBytes = from + (connection.getResponseHeaderField("Content-Length")?.toLongOrNull() ?: 0L)
            val folder = file.absoluteFile.parentFile
            folder.mkdirs()
            val reserve = if (task.force) 0L else RESERVE
            if (folder.usableSpace < info.totalBytes - from + reserve) {
                throw BaseException(1006, "too little space for $url")
            }
            if (task.run !== token) return
            info.status = 4
            var progressAt = 0L
            FileOutputStream(file, from > 0).use { out ->
                val input = connection.getInputStream()
                val buffer = ByteArray(8192)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0 || task.run !== token) break
                    out.write(buffer, 0, n)
                    info.curBytes += n
                    val now = System.currentTimeMillis()
                    if (now - progressAt >= info.minProgressTimeMsInterval) {
                        progressAt = now
                        post(task) { it.onProgress(info) }
                    }
                }
            }
            if (task.run !== token) return
            val md5 = info.md5
            if (info.curBytes < info.totalBytes) throw BaseException(ERROR_OTHER, "$url ended early")
            if (info.expectFileLength > 0 && file.length() != info.expectFileLength ||
                !md5.isNullOrEmpty() && !md5.equals(md5Of(file), ignoreCase = true)) {
                file.delete()
                throw BaseException(ERROR_OTHER, "length or md5 of $url differs")
            }
        } finally {
            connection.end()
        }
    }

    private fun md5Of(file: File) =
        MessageDigest.getInstance("MD5").digest(file.readBytes()).joinToString("") { "%02x".format(it) }

    private fun onWifi(context: Context?): Boolean {
        val manager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager ?: return false
        return manager.getNetworkCapabilities(manager.activeNetwork)?.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) == true
    }

    private fun monitor(task: Task, switch: String, status: Int) {
        val settings = DownloadComponentManager.getDownloadSetting()?.get() ?: return
        if (!task.info.needSDKMonitor || settings.optInt(switch) != 1) return
        val extra = JSONObject().put("url", task.info.connectionUrl).put("scene", task.info.monitorScene)
            .put("setting_tag", settings.optString("setting_tag"))
        builder?.monitorListener?.monitorEvent(switch.removePrefix("monitor_"), JSONObject().put("status", status), extra)
    }

    private fun post(task: Task, callback: (AbsDownloadListener) -> Unit) {
        Handler(Looper.getMainLooper()).post { task.listener?.let(callback) }
    }

    companion object {
        private const val ERROR_OTHER = 1000
        private const val RESERVE = 16L shl 20
        private val instance = Downloader()
        @Volatile private var builder: DownloaderBuilder? = null

        fun init(builder: DownloaderBuilder) {
            this.builder = builder
        }

        fun getInstance(context: Context?) = instance

        fun with(context: Context?) = DownloadTask(context)
    }
}
