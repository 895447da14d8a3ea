/*
 * Supplies the channel, IDs, package, version, context and domains that download monitoring adds
 * to reported events.
 */
package app.optional.download

import android.content.Context

/**
 * 监控上报所需的应用信息
 */
interface AppInfoProvider {
    fun getChannel(): String

    fun getDomains(): Array<String>?

    fun isI18n(): Boolean

    fun getContext(): Context?

    fun getServerDeviceId(): String

    fun getPackageName(): String

    fun getAppId(): String

    fun getAppVersionCode(): Long
}
