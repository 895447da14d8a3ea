package app.optional.download

import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.IDownloadService
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

/**
 * The start, as the framework and then a game do it (see README): loads the module through onInit,
 * downloads the comma-separated -Durls into -Dfolder, printing each callback and the final query.
 */
@RunWith(RobolectricTestRunner::class)
class DownloadExample {

    @Test
    fun run() {
        // Sends android.util.Log output to the console, so the module's own logs print between the
        // callbacks.
        ShadowLog.stream = System.out
        val app = RuntimeEnvironment.getApplication()
        DownloadModuleLifecycle().onInit(app, SdkConfig("4321", app.packageName))
        val service = ModuleManager.getService(IDownloadService::class.java)!!
        // Without -Durls the property is null and split throws, so the example needs it set.
        val urls = System.getProperty("urls").split(',')
        val ended = mutableSetOf<String>()
        for (url in urls) {
            val config = DownloadConfig.Builder(app, url)
                .setFilePath(System.getProperty("folder"))
                .setFileName(url.substringAfterLast('/'))
                .build()
            service.startDownload(config, TestHost.listener {
                println("$url $it")
                // Only onSuccess and onFailed end a download here; a paused or canceled one keeps
                // the wait going until its 30 s deadline fails the run.
                if (it.startsWith("onSuccess") || it.startsWith("onFailed")) ended += url
            })
        }
        TestHost.await { ended.size == urls.size }
        urls.forEach { println("queryDownloadInfo($it) = ${service.queryDownloadInfo(it)}") }
    }
}
