/*
 * Fetches the download settings from the game SDK server and turns the reply into a settings
 * Response. request() builds a Retrofit client for the channel server URL, runs fetchSettings with
 * the fixed scope and blocks until it completes. A usable body goes to parseSettings, which
 * rebuilds the settings and vid_info payloads as JSON objects. A network error, null body,
 * non-success message or missing data all give a Response with success set to false.
 */
package app.optional.download

import com.bytedance.news.common.settings.api.RequestService
import com.bytedance.news.common.settings.api.Response
import com.bytedance.news.common.settings.api.SettingsData
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadSettingsApi
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import org.json.JSONException
import org.json.JSONObject

class DownloadSettingsRequest : RequestService {
    
    override fun request(): Response {
        val retrofitService = ModuleManager.getService(IRetrofitService::class.java)!!
        val retrofit = retrofitService.createNewRetrofit(ChannelConstants.GSDK_SERVER_URL)
        val settingsApi = retrofit.create(DownloadSettingsApi::class.java)
        val call = settingsApi.fetchSettings(true, SETTINGS_SCOPE)
        var settingsDataResponse: DownloadSettingsResponse? = null
        
        try {
            // execute() blocks the calling thread; any exception is printed and leaves the
            // response null, so the failure branch below runs.
            settingsDataResponse = call.execute().body()
        } catch (e: Exception) {
            e.printStackTrace()
        }
        
        return if (settingsDataResponse != null && settingsDataResponse.isSuccess() && settingsDataResponse.data != null) {
            // parseSettings returns null only when data is null, which the condition has already
            // excluded.
            parseSettings(settingsDataResponse)!!
        } else {
            Response().apply {
                success = false
            }
        }
    }
    
    private fun parseSettings(settingsDataResponse: DownloadSettingsResponse): Response? {
        val data = settingsDataResponse.data ?: return null
        
        return Response().apply {
            try {
                val settingsJson = if (data.settings != null) {
                    // The untyped payload is converted to its string form and parsed again as
                    // JSON; a JSONException here skips every field assigned after it.
                    JSONObject("${data.settings}")
                } else {
                    JSONObject()
                }
                
                success = settingsDataResponse.isSuccess()
                settingsData = SettingsData(settingsJson, null)
                
                vidInfo = if (data.vidInfo != null) {
                    JSONObject("${data.vidInfo}")
                } else {
                    JSONObject()
                }
            } catch (e: JSONException) {
                e.printStackTrace()
            }
        }
    }
    
    companion object {
        private const val SETTINGS_SCOPE = "gsdk"
    }
}
