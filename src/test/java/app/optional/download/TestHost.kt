package app.optional.download

import android.os.Looper
import com.bytedance.ttgame.core.SdkConfig
import com.bytedance.ttgame.framework.module.spi.ModuleManager
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.server.StubServer
import java.io.File
import java.lang.reflect.Proxy
import java.nio.file.Files
import kotlin.random.Random

/** The framework's part in the tests: the stand-in server, the module's start and the game's listener. */
object TestHost {
    /**
     * One temp folder for every test in the process; files written here are what the server hands
     * out.
     */
    val files: File = Files.createTempDirectory("files").toFile()
    /**
     * lazy, so the server starts only when a test first needs it.
     */
    val server by lazy { StubServer(0, files) }

    /** Starts the module as the framework does and waits for its settings. */
    fun start(serverUrl: String = server.url): IDownloadService {
        val before = DownloadComponentManager.getDownloadSetting()
        init(serverUrl)
        // Compared by identity: a new settings object marks the end of the fetch even when its
        // content is unchanged.
        await { DownloadComponentManager.getDownloadSetting() !== before }
        return ModuleManager.getService(IDownloadService::class.java)!!
    }

    fun init(serverUrl: String) {
        ChannelConstants.GSDK_SERVER_URL = serverUrl
        // App id 4321 and this package name reappear in the monitor events the tests check.
        DownloadModuleLifecycle().onInit(RuntimeEnvironment.getApplication(), SdkConfig("4321", "com.example.game"))
    }

    /** A file of the given size on the server, and its URL. */
    fun file(name: String, size: Int): Pair<String, ByteArray> {
        // Random content, so a wrong offset on resume shows in the byte compare.
        val bytes = Random.nextBytes(size)
        File(files, name).writeBytes(bytes)
        return Pair("${server.url}/$name", bytes)
    }

    /** A game's listener: each callback as "name status errorCode progress downloaded/total errorMsg". */
    fun listener(onCall: (String) -> Unit) = Proxy.newProxyInstance(
        IDownloadListener::class.java.classLoader, arrayOf(IDownloadListener::class.java)
    ) { _, method, args ->
        val s = args[0] as DownloadStatusInfo
        // Every call on the proxy lands here and reads args[0], so the listener suits only
        // callbacks that take the status first; toString or hashCode on it would throw.
        onCall("${method.name} ${s.status} ${s.errorCode} ${s.progress} ${s.downloadedSize}/${s.totalSize} ${s.errorMsg}")
    } as IDownloadListener

    /** Runs the main looper until the condition holds. */
    fun await(condition: () -> Boolean) {
        // After 30 s the assertion fails the test instead of waiting forever.
        val end = System.currentTimeMillis() + 30_000
        while (!condition()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            // Callbacks are posted to the main looper and run only when it is drained; the sleep
            // gives the worker threads time.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(5)
        }
    }
}
