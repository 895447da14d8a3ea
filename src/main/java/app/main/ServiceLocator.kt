/*
 * Builds a Retrofit interface for a base URL through the module manager's IRetrofitService,
 * returning null when that service is not registered.
 */
package app.main

import com.bytedance.ttgame.framework.module.network.IRetrofitService
import com.bytedance.ttgame.framework.module.spi.ModuleManager

object ServiceLocator {

    /**
     * 通过框架的 IRetrofitService 创建指定域名下的接口
     */
    fun <T> createService(baseUrl: String, cls: Class<T>): T? {
        val retrofitService = ModuleManager.getService(IRetrofitService::class.java) ?: return null
        return retrofitService.createNewRetrofit(baseUrl).create(cls)
    }
}
