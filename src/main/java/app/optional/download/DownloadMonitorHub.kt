/*
 * One shared listener takes the downloader's monitor events, adds app details from a registered
 * AppInfoProvider, and forwards them to MonitorManager. The provider field is volatile so a
 * registration on one thread is visible to events on another. Before any registration, events pass
 * through without the extra fields.
 */
package app.optional.download

import com.bytedance.ttgame.sdk.module.core.internal.monitor.MonitorManager
import com.ss.android.socialbase.downloader.depend.IDownloadMonitorListener
import org.json.JSONArray
import org.json.JSONObject

/**
 * 下载库的监控事件加上应用信息后通过 MonitorManager 上报
 */
class DownloadMonitorHub private constructor() : IDownloadMonitorListener {

    @Volatile
    private var mAppInfoProvider: AppInfoProvider? = null

    fun registerAppInfoProvider(provider: AppInfoProvider) {
        mAppInfoProvider = provider
    }

    override fun monitorEvent(serviceName: String, category: JSONObject?, extra: JSONObject?) {
        // When the caller passes an extra object, the fields are written into it in place rather
        // than into a copy.
        val logExtra = extra ?: JSONObject()
        mAppInfoProvider?.let {
            logExtra.put("channel", it.getChannel())
                .put("app_id", it.getAppId())
                .put("package_name", it.getPackageName())
                .put("version_code", it.getAppVersionCode())
                .put("device_id", it.getServerDeviceId())
            val domains = it.getDomains()
            // Domains are attached only for international builds that report a non-null list.
            if (it.isI18n() && domains != null) {
                logExtra.put("domains", JSONArray(domains.asList()))
            }
        }
        MonitorManager.monitorEvent(serviceName, category, null, logExtra)
    }

    companion object {
        private val instance = DownloadMonitorHub()

        fun getInstance(): DownloadMonitorHub {
            return instance
        }
    }
}
