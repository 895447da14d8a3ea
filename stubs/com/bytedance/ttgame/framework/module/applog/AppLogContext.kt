// Stand-in for the game SDK framework's app log context (the host program): the device id is the setting gsdk.device.id.
package com.bytedance.ttgame.framework.module.applog

class AppLogContext private constructor() {
    val serverDeviceId: String get() = System.getProperty("gsdk.device.id", "")

    companion object {
        private val instance = AppLogContext()
        fun getInstance() = instance
    }
}
