/*
 * Checks that a speed limit slows a download, both when it is set in the config and when it is
 * lowered with setThrottleNetSpeed during the download. Two 16384-byte files start together. The
 * test times each one from before the start to its first onSuccess.
 */
package app.optional.download

import com.bytedance.ttgame.module.download.api.DownloadConfig
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A speed limit from the config, and one set while the download runs. */
@RunWith(RobolectricTestRunner::class)
class ThrottleTest {

    @Test
    fun downloadsTakeAtLeastTheirSizeOverTheLimit() {
        val service = TestHost.start()
        val app = RuntimeEnvironment.getApplication()
        val (limitedUrl, _) = TestHost.file("limited.bin", 16384)
        val (changedUrl, _) = TestHost.file("changed.bin", 16384)
        val calls = mutableMapOf<String, MutableList<String>>(limitedUrl to mutableListOf(), changedUrl to mutableListOf())
        val started = System.currentTimeMillis()
        for ((url, speed) in listOf(limitedUrl to 8192L, changedUrl to 32768L)) {
            val config = DownloadConfig.Builder(app, url).setThrottleNetSpeed(speed).build()
            service.startDownload(config, TestHost.listener { calls[url]!! += it })
        }
        TestHost.await { calls[changedUrl]!!.isNotEmpty() }
        // Lowered from 32768 to 8192 bytes a second once the first callback shows this download
        // has begun.
        service.setThrottleNetSpeed(changedUrl, 8192)
        val finished = mutableMapOf<String, Long>()
        TestHost.await {
            calls.forEach { (url, list) -> if (list.any { it.startsWith("onSuccess") }) finished.putIfAbsent(url, System.currentTimeMillis()) }
            finished.size == 2
        }
        // 16384 bytes at 8192 per second; at least the second half of the changed one at its new limit
        assertTrue(finished[limitedUrl]!! - started >= 2000)
        assertTrue(finished[changedUrl]!! - started >= 1000)
    }
}
