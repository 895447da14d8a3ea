// Stand-in for the game SDK framework's region helper (the host program): the setting gsdk.america.
package com.bytedance.ttgame.sdk.module.utils

object I18nUtils {
    fun isAmerica(): Boolean = System.getProperty("gsdk.america").toBoolean()
}
