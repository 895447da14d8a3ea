// Stand-in for the game SDK framework's module registry (the host program, not this module's code):
// finds a service through META-INF/services and keeps one instance of it.
package com.bytedance.ttgame.framework.module.spi

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.network.RetrofitService
import java.util.ServiceLoader
import java.util.concurrent.ConcurrentHashMap

interface IService

interface ModuleLifecycle {
    fun onInit(app: Context, sdkConfig: SdkConfig?)
}

object ModuleManager {
    private val services = ConcurrentHashMap<Class<*>, Any>(mapOf(IRetrofitService::class.java to RetrofitService()))

    @Suppress("UNCHECKED_CAST")
    fun <T> getService(cls: Class<T>): T? =
        services.getOrPut(cls) { ServiceLoader.load(cls, cls.classLoader).firstOrNull() ?: return null } as T
}
