// Stand-in for the game SDK framework's constants and configuration (the host program):
// the SDK server and the unique id are the settings gsdk.server.url and gsdk.unique.id.
package com.bytedance.ttgame.sdk.module.core.internal

object ChannelConstants {
    var GSDK_SERVER_URL: String = System.getProperty("gsdk.server.url", "http://localhost:8080")
}

object GameSdkConfig {
    fun getUniqueId(): String = System.getProperty("gsdk.unique.id", "")
}
