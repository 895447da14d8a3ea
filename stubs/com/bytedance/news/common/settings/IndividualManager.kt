// Stand-in for the maker's settings library: runs a config's request off the main thread
// and gives every registered listener the settings, or null when the request failed.
package com.bytedance.news.common.settings

import android.content.Context
import app.main.SettingsUpdateListener
import com.bytedance.news.common.settings.api.RequestService
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

interface LazyConfig {
    fun create(): SettingsConfig
}

class SettingsConfig private constructor(val requestService: RequestService) {

    class Builder {
        private var requestService: RequestService? = null

        fun context(context: Context?) = this

        fun requestService(requestService: RequestService) = apply { this.requestService = requestService }

        fun build() = SettingsConfig(requestService!!)
    }
}

class IndividualManager private constructor() {
    @Volatile private var config: LazyConfig? = null
    private val listeners = CopyOnWriteArrayList<SettingsUpdateListener>()

    fun init(config: LazyConfig) {
        this.config = config
    }

    fun registerListener(listener: SettingsUpdateListener, sticky: Boolean) {
        listeners.addIfAbsent(listener)
    }

    fun unregisterListener(listener: SettingsUpdateListener) {
        listeners.remove(listener)
    }

    fun updateSettings(force: Boolean) {
        val config = config ?: return
        thread {
            val response = try {
                config.create().requestService.request()
            } catch (e: Exception) {
                null
            }
            val data = response?.takeIf { it.success }?.settingsData
            listeners.forEach { it.onSettingsUpdate(data) }
        }
    }

    companion object {
        private val managers = ConcurrentHashMap<String, IndividualManager>()

        fun obtainManager(id: String): IndividualManager = managers.getOrPut(id) { IndividualManager() }
    }
}
