/*
 * Callback that receives settings data, which may be null, on each update.
 */
package app.main

import com.bytedance.news.common.settings.api.SettingsData

interface SettingsUpdateListener {
    fun onSettingsUpdate(data: SettingsData?)
}
