// Stand-in for the maker's settings library: a settings request, its answer and the settings it holds.
package com.bytedance.news.common.settings.api

import org.json.JSONObject

interface RequestService {
    fun request(): Response
}

class Response {
    var success = false
    var settingsData: SettingsData? = null
    var vidInfo: JSONObject? = null
}

class SettingsData(private val appSettings: JSONObject, userSettings: JSONObject?) {
    fun getAppSettings() = appSettings
}
