/*
 * Checks which settings the module's start gives the downloader and which monitor events a
 * download logs. Tests start the module through TestHost. They then read
 * DownloadComponentManager's settings or the messages logged under the MonitorManager tag. Those
 * settings live in a singleton, so a test compares against the object held before it began.
 */
package app.optional.download

import app.main.SettingsUpdateListener
import com.bytedance.news.common.settings.IndividualManager
import com.bytedance.news.common.settings.api.SettingsData
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.IDownloadService
import com.bytedance.ttgame.sdk.module.core.internal.ChannelConstants
import com.ss.android.socialbase.downloader.downloader.DownloadComponentManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import stubs.server.StubServer
import java.io.File

/** The start through onInit, and the downloader's monitor events. */
@RunWith(RobolectricTestRunner::class)
class DownloadModuleTest {

    @Test
    fun onInitHandsTheServerSettingsWithTheDefaultsToTheDownloader() {
        TestHost.start()
        val settings = DownloadComponentManager.getDownloadSetting()!!.get()
        assertEquals("GSDK_STUB", settings.getString("setting_tag"))
        // Each switch must be exactly 1, because the downloader reports an event only when optInt
        // of its switch equals 1.
        assertEquals(1, settings.getInt("monitor_download_connect"))
        assertEquals(1, settings.getInt("monitor_download_io"))
    }

    @Test
    fun aFailedFetchLeavesTheSettingsAndUnregisters() {
        val before = DownloadComponentManager.getDownloadSetting()
        // init, not start: start waits for the settings to change, which a failed fetch never
        // does.
        TestHost.init(TestHost.server.url + "/missing")
        TestHost.await { ShadowLog.getLogsForTag("DownloadService").any { it.msg.contains("settingsData is null") } }
        // a later fetch that succeeds no longer reaches the module
        var fetched = false
        // Registered on the module's manager so it sees the next update; fetched turns true only
        // for non-null data.
        val listener = object : SettingsUpdateListener {
            override fun onSettingsUpdate(data: SettingsData?) {
                fetched = data != null
            }
        }
        val manager = IndividualManager.obtainManager("gsdk_download_config")
        manager.registerListener(listener, true)
        ChannelConstants.GSDK_SERVER_URL = TestHost.server.url
        manager.updateSettings(true)
        TestHost.await { fetched }
        manager.unregisterListener(listener)
        // Same object, so the unregistered module did not install the later successful answer.
        assertSame(before, DownloadComponentManager.getDownloadSetting())
        // a success answer without data is a failed fetch too
        val noData = File(TestHost.files, "no_data.json")
        noData.writeText("""{"message":"success"}""")
        ChannelConstants.GSDK_SERVER_URL = StubServer(0, TestHost.files, noData).url
        assertFalse(DownloadSettingsRequest().request().success)
    }

    @Test
    fun aFinishedDownloadIsMonitoredWithTheAppInfo() {
        // AppLogContext reads the device id from this property, so it must be set before the
        // download starts.
        System.setProperty("gsdk.device.id", "device-7")
        val events = download(TestHost.start())
        // The logged name is the switch without monitor_, so monitor_download_io appears as
        // download_io; single demands exactly one such event.
        val io = events.single { it.startsWith("download_io ") }
        for (part in listOf("\"status\":0", "\"scene\":\"GSDK\"", "\"setting_tag\":\"GSDK_STUB\"", "\"channel\":\"GSDK\"",
                "\"app_id\":\"4321\"", "\"package_name\":\"com.example.game\"", "\"device_id\":\"device-7\"", "\"version_code\"")) {
            assertTrue(io + " lacks " + part, io.contains(part))
        }
        assertTrue(events.any { it.startsWith("download_connect ") })
    }

    @Test
    fun noTransferEventWhenTheSettingsTurnItOff() {
        val settings = File(TestHost.files, "io_off.json")
        settings.writeText("""{"message":"success","data":{"settings":{"gsdk_download_config":{"monitor_download_io":0}}}}""")
        val events = download(TestHost.start(StubServer(0, TestHost.files, settings).url))
        assertTrue(events.any { it.startsWith("download_connect ") })
        // The answer sets only monitor_download_io to 0, yet connect events still come, so the
        // test expects unset switches to keep their defaults.
        assertFalse(events.any { it.startsWith("download_io ") })
    }

    /**
     * Waiting for onSuccess is enough, because the downloader logs the io event before it posts
     * the success callback.
     */
    private fun download(service: IDownloadService): List<String> {
        val (url, _) = TestHost.file("monitored.bin", 1000)
        val calls = mutableListOf<String>()
        service.startDownload(DownloadConfig.Builder(RuntimeEnvironment.getApplication(), url).build(), TestHost.listener { calls += it })
        TestHost.await { calls.any { it.startsWith("onSuccess") } }
        return ShadowLog.getLogsForTag("MonitorManager").map { it.msg }
    }
}
