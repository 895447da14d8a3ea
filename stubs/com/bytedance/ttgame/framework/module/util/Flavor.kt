// Stand-in for the game SDK framework's build flavor (the host program): the setting gsdk.i18n.
package com.bytedance.ttgame.framework.module.util

fun isI18nFlavor(): Boolean = System.getProperty("gsdk.i18n").toBoolean()
