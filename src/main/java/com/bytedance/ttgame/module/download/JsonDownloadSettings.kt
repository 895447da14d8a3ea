/*
 * Hands a fixed JSON object to the downloader as its settings, returning the same object on each
 * get.
 */
package com.bytedance.ttgame.module.download

import com.ss.android.socialbase.downloader.depend.IDownloadSettings

import org.json.JSONObject

/**
 * @Desc: 下载 Settings 配置
 */

internal class JsonDownloadSettings(private val settings: JSONObject)
    : IDownloadSettings {

    override fun get(): JSONObject {
        return settings;
    }
}
