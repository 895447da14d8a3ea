// Stand-in for the game SDK framework's monitoring service (the host program): it logs each event it gets.
package com.bytedance.ttgame.sdk.module.core.internal.monitor

import android.util.Log
import org.json.JSONObject

object MonitorManager {
    fun monitorEvent(serviceName: String, category: JSONObject?, metric: JSONObject?, extra: JSONObject?) {
        Log.i("MonitorManager", "$serviceName category=$category metric=$metric extra=$extra")
    }
}
