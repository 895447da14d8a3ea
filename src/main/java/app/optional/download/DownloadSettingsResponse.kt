/*
 * Gson model of the settings reply: a message, where only "success" in any letter case counts as
 * success, and a data payload holding untyped settings and vid_info values.
 */
package app.optional.download

import com.google.gson.annotations.SerializedName

class DownloadSettingsResponse {
    
    @SerializedName("message")
    var message: String? = null
    
    @SerializedName("data")
    var data: DownloadSettingsPayload? = null
    
    fun isSuccess(): Boolean {
        return "success".equals(message, ignoreCase = true)
    }
    
    class DownloadSettingsPayload {
        @SerializedName("settings")
        var settings: Any? = null
        
        @SerializedName("vid_info")
        var vidInfo: Any? = null
    }
}
