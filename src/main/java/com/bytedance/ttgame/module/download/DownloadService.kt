/*
 * Wraps a downloader library behind IDownloadService, passing each call through to
 * DownloadManager. startDownload records the target file path and listener under the task URL, and
 * pause, resume, delete, query and throttle calls look them up by that same URL.
 * initDownloadMonitor sets up the Downloader with the monitor hub and HTTP service, then requests
 * remote settings. A one-shot listener turns those settings into the downloader's global
 * configuration and unregisters itself after the first delivery. The task limit is a single shared
 * AtomicInteger handed to DownloadManager on start and resume.
 */
package com.bytedance.ttgame.module.download

import android.content.Context
import android.util.Log

import com.bytedance.news.common.settings.IndividualManager
import com.bytedance.news.common.settings.LazyConfig
import com.bytedance.news.common.settings.SettingsConfig
import com.bytedance.news.common.settings.api.SettingsData
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.applog.AppLogContext
import com.bytedance.ttgame.framework.module.util.isI18nFlavor
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.sdk.module.utils.I18nUtils
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import com.ss.android.socialbase.downloader.downloader.Downloader
import com.ss.android.socialbase.downloader.downloader.DownloaderBuilder

import app.optional.download.AppInfoProvider
import app.optional.download.DownloadMonitorHub
import app.optional.download.DownloadManager
import app.optional.download.DownloadSettingsRequest
import app.optional.download.NetworkDownloadHttpService

import app.main.AppUtils
import app.main.SettingsUpdateListener

import java.util.concurrent.atomic.AtomicInteger

import org.json.JSONException
import org.json.JSONObject

class DownloadService : IDownloadService {

    /**
     * Set to the application context by initDownloadMonitor and then replaced by each
     * startDownload with the caller's context, so later calls use the most recent one; null until
     * either runs.
     */
    private var mContext: Context? = null
    /**
     * Keyed by download URL; starting the same URL again overwrites its path and listener, and a
     * URL never started yields null for both.
     */
    private val mFilePaths = HashMap<String, String?>()

    /**
     * 并发任务数量
     */
    private val mMaxTaskCount: AtomicInteger by lazy {
        AtomicInteger(5)
    }

    private val mCallbacks = HashMap<String, IDownloadListener?>()

    private var mIndividualManager: IndividualManager?= null

    fun initDownloadMonitor(c: Context?, sdkConfig: SdkConfig?) {
        this.mContext = c?.applicationContext
        DownloadMonitorHub.getInstance().registerAppInfoProvider(AppInfoProviderImpl(c, sdkConfig))
        Downloader.init(DownloaderBuilder(c).downloadMonitorListener(
            DownloadMonitorHub.getInstance()).httpService(NetworkDownloadHttpService()))
        // The manager is looked up by SETTINGS_ID, the same key the listener reads from the app
        // settings JSON.
        mIndividualManager = IndividualManager.obtainManager(SETTINGS_ID)
        mIndividualManager?.run {
            val config = object : LazyConfig {
                override fun create(): SettingsConfig {
                    return SettingsConfig.Builder()
                        .context(c)
                        .requestService(DownloadSettingsRequest())
                        .build()
                }
            }
            this.init(config)
            // The listener is registered before updateSettings so that the result of this request
            // reaches it.
            this.registerListener(mSettingsUpdateListener, true)
            this.updateSettings(true)
        }
    }

    /**
     * 底层方法，只在内部使用
     */
    private fun putSetting(settings: JSONObject, key: String, value: Any) {
        // Server values win over defaults: if the fetched section already has monitor_download_io
        // = 0, it stays 0 instead of becoming 1.
        if (!settings.has(key)) {
            settings.put(key, value)
        }
    }

    /**
     * 开始下载
     * @param configInfo 配置参数信息
     * @param callback 下载回调
     */
    override fun startDownload(configInfo: DownloadConfig, callback: IDownloadListener?): Int {
        // Records path and listener before starting, so the other URL-based calls can find this
        // task.
        mContext = configInfo.context
        mFilePaths[configInfo.url] = configInfo.filePath
        mCallbacks[configInfo.url] = callback
        return DownloadManager
            .startDownload(mContext, mMaxTaskCount, configInfo, callback)
    }

    /**
     * 暂停下载
     */
    override fun pauseDownload(url: String): Int {
        return DownloadManager
            .pauseDownload(mContext, url, mFilePaths[url], mCallbacks[url])
    }

    /**
     * 继续下载
     */
    override fun resumeDownload(url: String): Int {
        return DownloadManager
            .resumeDownload(mContext, mMaxTaskCount, url, mFilePaths[url], mCallbacks[url])
    }

    /**
     * 取消下载
     */
    override fun deleteDownload(url: String): Int {
        return DownloadManager
            .cancelDownload(mContext, url, mFilePaths[url], mCallbacks[url])
    }

    /**
     * 查询下载信息
     */
    override fun queryDownloadInfo(url: String): DownloadData? {
        return DownloadManager
            .getDownloadData(mContext, url, mFilePaths[url])
    }

    /**
     * 设置下载最大任务数,默认最大是5个
     *
     * @param maxTaskCount 下载的任务数，默认最大为5
     */
    override fun setDownlodingTaskCountMax(maxTaskCount: Int): Boolean {
        // The value is stored as given, with no range check, and the call reports true every time.
        mMaxTaskCount.set(maxTaskCount)
        return true
    }

    /**
     * 获取设置的下载最大值
     */
    override fun getDownlodingTaskCountMax(): Int {
        return mMaxTaskCount.get()
    }

    /**
     * 限流
     */
    override fun setThrottleNetSpeed(url: String, throttleNetSpeed: Long) {
        DownloadManager.setThrottleNetSpeed(mContext, url, mFilePaths[url], throttleNetSpeed)
    }

    private class AppInfoProviderImpl(
        private val context: Context?,
        private val sdkConfig: SdkConfig?
    ): AppInfoProvider {

        override fun getChannel(): String {
            return "GSDK"
        }

        override fun getDomains(): Array<String>? {
            // A domain array is returned only for the i18n flavor, choosing the America or
            // Singapore host; other builds get null.
            if (isI18nFlavor()) {
                return if (I18nUtils.isAmerica()) arrayOf(AMERICA_DOMAIN) else
                    arrayOf(SINGAPORE_DOMAIN)
            }
            return null
        }

        override fun isI18n(): Boolean {
            return isI18nFlavor();
        }

        override fun getContext(): Context? {
            return context
        }

        override fun getServerDeviceId(): String {
            return AppLogContext.getInstance().serverDeviceId
        }

        override fun getPackageName(): String {
            // A missing SdkConfig yields an empty string here and in getAppId.
            return if (sdkConfig != null) sdkConfig.packageName else ""
        }

        override fun getAppId(): String {
            return if (sdkConfig != null) sdkConfig.appId else ""
        }

        override fun getAppVersionCode(): Long {
            return AppUtils.getAppVersionCode(context).toLong()
        }

    }

    private val mSettingsUpdateListener = object : SettingsUpdateListener {
        override fun onSettingsUpdate(data: SettingsData?) {
            // With no data, nothing is applied and the listener is removed, so no later update is
            // handled.
            if (data == null) {
                Log.e(TAG, "get download settings failed, settingsData is null")
                mIndividualManager?.unregisterListener(this)
                return
            }
            try {
                val appSettings = data.getAppSettings();
                // A missing section becomes an empty object, so the three defaults below are still
                // applied.
                var downloadSettings = appSettings.optJSONObject(SETTINGS_ID)
                if (downloadSettings == null) {
                    downloadSettings = JSONObject();
                }
                putSetting(downloadSettings, "setting_tag", "GSDK")
                putSetting(downloadSettings, "monitor_download_connect", 1)
                putSetting(downloadSettings, "monitor_download_io", 1)
                Log.i(TAG, "onSettingsUpdate, downloadSettings = $downloadSettings")
                // The wrapper returns this same JSONObject, so the downloader sees the merged
                // server values and defaults.
                DownloadComponentManager.setDownloadSetting(
                    JsonDownloadSettings(downloadSettings))
            } catch (e: JSONException) {
                Log.e(TAG, "catch JSONException, error message is " + e.message)
            }

            // Runs after both success and a caught JSONException, so only the first settings
            // delivery is ever handled.
            mIndividualManager?.unregisterListener(this)
        }

    }

    companion object {
        const val TAG = "DownloadService"
        const val SETTINGS_ID = "gsdk_download_config"
        const val AMERICA_DOMAIN = "metrics-america.example"
        const val SINGAPORE_DOMAIN = "metrics-singapore.example"
    }
}
