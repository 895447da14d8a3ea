/*
 * Drives a started download module through IDownloadService calls and records each listener
 * callback as a string. Each test serves random bytes from TestHost's folder and starts a
 * download. It waits on the main looper for a callback prefix, then checks the calls, the status
 * query and the bytes on disk. In these strings the expected status numbers are 1 running, 2 done,
 * 3 failed, 4 paused and 5 canceled.
 */
package app.optional.download

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadData
import com.bytedance.ttgame.module.download.api.IDownloadService
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File

/** Start, pause, resume, delete, query and the task cap through IDownloadService, as a game calls it, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
class DownloadServiceTest {
    private val app = RuntimeEnvironment.getApplication()
    private val calls = mutableListOf<String>()
    private val listener = TestHost.listener { calls += it }
    private lateinit var service: IDownloadService

    @Before
    fun start() {
        service = TestHost.start()
    }

    private fun config(url: String) = DownloadConfig.Builder(app, url)

    private fun awaitCall(prefix: String) = TestHost.await { calls.any { it.startsWith(prefix) } }

    @Test
    fun startDownloadLandsTheFileInTheDownloadFolderAndQueryReportsIt() {
        val (url, bytes) = TestHost.file("start.bin", 100_000)
        // 0 means accepted; the cap test expects 1001 and 1002 for refusals.
        assertEquals(0, service.startDownload(config(url).build(), listener))
        awaitCall("onSuccess")
        assertTrue(calls.first().startsWith("onStart 1"))
        assertTrue(calls.any { it.startsWith("onProgress 1") })
        // Reads as status 2, no error code, progress 1.0 and 100000 of 100000 bytes.
        assertTrue(calls.last().startsWith("onSuccess 2 null 1.0 100000/100000"))
        val data = service.queryDownloadInfo(url)!!
        // No name was set, so the chosen name is taken from the result itself, and only its prefix
        // is checked next.
        assertEquals(DownloadData(url, 2, data.inputFileName, 100_000, 100_000), data)
        assertTrue(data.inputFileName.startsWith("file_name"))
        assertArrayEquals(bytes, File(app.getExternalFilesDir("download"), data.inputFileName).readBytes())
        assertNull(service.queryDownloadInfo(url + "?unknown"))
        assertTrue(ShadowLog.getLogsForTag("MonitorManager").any { it.msg.startsWith("gsdk_download_status_all category={\"status\":0}") })
    }

    @Test
    fun pauseKeepsThePartAndResumeEndsTheFileWhole() {
        val (url, bytes) = TestHost.file("pause.bin", 16384)
        val folder = File(TestHost.files, "out").path
        // At 8192 bytes a second, 16384 bytes take at least 2 s, which leaves time to pause
        // mid-way.
        service.startDownload(config(url).setFilePath(folder).setFileName("pause.bin").setThrottleNetSpeed(8192).build(), listener)
        awaitCall("onProgress")
        // a later download to another folder, with another listener, leaves this one's calls to this one
        val (other, _) = TestHost.file("other.bin", 1000)
        service.startDownload(config(other).setFilePath(File(TestHost.files, "other").path).build(), TestHost.listener {})
        assertEquals(0, service.pauseDownload(url))
        awaitCall("onPause 4")
        val part = File(folder, "pause.bin").length()
        // At least one chunk was written, but not the whole file.
        assertTrue(part in 1..16383)
        assertEquals(4, service.queryDownloadInfo(url)!!.downLoadStatus)
        // The downloader asks for a Range from the saved length, and the final byte comparison
        // proves the part was appended, not rewritten.
        assertEquals(0, service.resumeDownload(url))
        awaitCall("onSuccess 2")
        assertTrue(calls.any { it.startsWith("onResume 1 null") })
        assertArrayEquals(bytes, File(folder, "pause.bin").readBytes())
    }

    @Test
    fun deleteCancelsTheTaskAndRemovesItsFile() {
        val (url, _) = TestHost.file("delete.bin", 16384)
        // 4096 bytes a second gives about 4 s for 16384 bytes, so the delete lands mid-transfer.
        service.startDownload(config(url).setFileName("delete.bin").setThrottleNetSpeed(4096).build(), listener)
        awaitCall("onProgress")
        assertEquals(0, service.deleteDownload(url))
        TestHost.await { DownloadManager.taskCount == 0 }
        assertTrue(calls.last().startsWith("onCanceled 5"))
        assertEquals(5, service.queryDownloadInfo(url)!!.downLoadStatus)
        // The downloader deletes the file on cancel, and again if its worker had kept writing
        // afterwards.
        assertFalse(File(app.getExternalFilesDir("download"), "delete.bin").exists())
    }

    @Test
    fun theTaskCapRefusesMoreTasksAndARunningUrlIsNotStartedTwice() {
        val (url, _) = TestHost.file("capped.bin", 8192)
        assertTrue(service.setDownlodingTaskCountMax(1))
        assertEquals(1, service.getDownlodingTaskCountMax())
        // 2048 bytes a second keeps this 8192-byte download running while the next two calls are
        // made.
        assertEquals(0, service.startDownload(config(url).setThrottleNetSpeed(2048).build(), listener))
        // The same URL while it still runs is refused with 1001.
        assertEquals(1001, service.startDownload(config(url).build(), listener))
        // A new URL with one task already running is refused with 1002 and also reported through
        // onFailed.
        assertEquals(1002, service.startDownload(config(url + "?other").build(), listener))
        assertTrue(calls.last().startsWith("onFailed 3 1002"))
        // Puts back a larger cap and ends the task, so nothing is left running.
        service.setDownlodingTaskCountMax(5)
        service.deleteDownload(url)
        TestHost.await { DownloadManager.taskCount == 0 }
    }

    @Test
    fun failedDownloadsReachOnFailedWithTheMappedCode() {
        val (url, _) = TestHost.file("checked.bin", 1000)
        // The query suffixes give each case its own URL, and so its own downloader id and file.
        val cases = mapOf(
            config(TestHost.server.url + "/missing.bin") to "9999",
            config("$url?md5").setFileName("md5.bin").setMD5("0123456789abcdef0123456789abcdef") to "9999",
            config("$url?length").setFileName("length.bin").setExpectFileLength(999) to "9999",
            config("$url?wifi").setFileName("wifi.bin").setOnlyWifi(true) to "2201",
            config("ftp://localhost/checked.bin") to "9999"
        )
        val failures = cases.map { (builder, code) ->
            val failed = mutableListOf<String>()
            service.startDownload(builder.build(), TestHost.listener { if (it.startsWith("onFailed")) failed += it })
            failed to "onFailed 3 $code"
        }
        // Waits until the listener of every case has seen a failure.
        TestHost.await { failures.all { it.first.isNotEmpty() } }
        // single: each case fails exactly once.
        failures.forEach { (failed, expected) -> assertTrue(failed.single(), failed.single().startsWith(expected)) }
        // One status_all failure event per case, five in all.
        assertEquals(5, ShadowLog.getLogsForTag("MonitorManager").count { it.msg.contains("gsdk_download_status_all category={\"status\":1}") })
    }

    @Test
    fun aBackupUrlIsUsedWhenTheFirstFails() {
        val (url, bytes) = TestHost.file("backup.bin", 5000)
        // gone.bin is not on the server; the downloader tries the main URL, then each backup, each
        // retryCount + 1 times.
        service.startDownload(config(TestHost.server.url + "/gone.bin").setFileName("backup.bin").setUrlList(listOf(url)).build(), listener)
        awaitCall("onSuccess 2")
        assertArrayEquals(bytes, File(app.getExternalFilesDir("download"), "backup.bin").readBytes())
    }
}
