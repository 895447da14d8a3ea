/*
 * At module start-up, fetches the registered download service, casts it to the concrete
 * DownloadService and starts its download monitor with the app context and the SDK config, which
 * may be null.
 */
package app.optional.download

import android.content.Context
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleLifecycle
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.DownloadService
import com.bytedance.ttgame.module.download.api.IDownloadService

class DownloadModuleLifecycle : ModuleLifecycle {
    
    override fun onInit(app: Context, sdkConfig: SdkConfig?) {
        val downloadApi = ModuleManager.getService(IDownloadService::class.java) as DownloadService
        downloadApi.initDownloadMonitor(app, sdkConfig)
    }
}
