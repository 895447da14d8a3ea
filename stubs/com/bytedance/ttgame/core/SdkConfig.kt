// Stand-in for the game SDK framework's configuration of the game (the host program).
package com.bytedance.ttgame.core

class SdkConfig(val appId: String, val packageName: String)
