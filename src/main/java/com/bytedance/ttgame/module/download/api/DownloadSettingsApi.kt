/*
 * Declares a GET call to the settings endpoint that returns an unexecuted Call, which the caller
 * must run to get a DownloadSettingsResponse.
 */
package com.bytedance.ttgame.module.download.api

import com.bytedance.retrofit2.Call
import com.bytedance.retrofit2.http.AddCommonParam
import com.bytedance.retrofit2.http.GET
import com.bytedance.retrofit2.http.Query
import app.optional.download.DownloadSettingsResponse

interface DownloadSettingsApi {
    @GET("/service/settings/v3/")
    fun fetchSettings(
        @AddCommonParam addCommonParam: Boolean,
        @Query("caller_name") callerName: String?
    ): Call<DownloadSettingsResponse>
}
