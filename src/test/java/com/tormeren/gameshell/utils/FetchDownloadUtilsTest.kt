/*
 * Runs FetchDownloadUtils under Robolectric against a local HTTP server serving a 100,000-byte
 * body, and against a socket that never answers. A shared callback appends progress values, the
 * finished File or "failed" to one events list, which each test checks after polling the main
 * looper. The tests cover the application instance, a successful download with its install intent,
 * and a missing path plus refused blank or null URLs.
 */
package com.tormeren.gameshell.utils

import android.content.Intent
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import com.tormeren.gameshell.CustomApplication
import java.io.File
import java.net.InetSocketAddress
import java.net.ServerSocket
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FetchDownloadUtilsTest {

    /**
     * The byte pattern wraps every 256 values and is compared byte for byte after the download.
     */
    private val apk = ByteArray(100_000) { it.toByte() }
    /**
     * Port 0 lets the OS pick a free port, which baseUrl reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/game.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { body -> body.write(apk) } }
        start()
    }
    /**
     * Bound but never accepted or answered, so a download sent here stays pending for the rest of
     * the test.
     */
    private val stalled = ServerSocket(0)
    private val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val events = mutableListOf<Any?>()
    private val callback = object : FetchDownloadUtils.DownloadCallback {
        override fun onProgress(progress: Int) { events += progress }
        override fun onCompleted(file: File?) { events += file }
        override fun onFailed() { events += "failed" }
    }

    @After
    fun stopServers() {
        server.stop(0)
        stalled.close()
    }

    private fun download(url: String) {
        assertTrue(FetchDownloadUtils.downloadFile(CustomApplication.instance, url, callback))
        assertTrue(FetchDownloadUtils.isDownloading(url))
        val end = System.currentTimeMillis() + 10_000
        // Stops on the first File, on any failure or after ten seconds; idling the main looper
        // delivers callbacks that were posted to it from worker threads.
        while (events.lastOrNull() !is File && "failed" !in events && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        // Once the loop ends, the URL must no longer count as downloading.
        assertFalse(FetchDownloadUtils.isDownloading(url))
    }

    @Test
    fun hostStartsCustomApplication() = assertSame(RuntimeEnvironment.getApplication(), CustomApplication.instance)

    @Test
    fun downloadsAndInstallsApk() {
        val url = "$baseUrl/game.apk"
        // an unanswered download shares Fetch's listeners meanwhile
        assertTrue(FetchDownloadUtils.downloadFile(CustomApplication.instance, "http://127.0.0.1:${stalled.localPort}/a", callback))
        download(url)

        val file = FetchDownloadUtils.getApkFile(url)
        // dropWhile skips earlier progress values, so this checks that 100 arrives once and the
        // File comes right after it.
        assertEquals(listOf(100, file), events.dropWhile { it != 100 })
        assertTrue(apk.contentEquals(file.readBytes()))
        // The .TP file named by the URL's md5 must be gone after completion.
        assertFalse(File(file.parent, url.md5() + ".TP").exists())

        val intent = shadowOf(CustomApplication.instance).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.tormeren.gameshell.TTFileProvider/downloads/${file.name}", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }

    @Test
    fun failsForMissingOrBlankUrl() {
        download("$baseUrl/missing.apk")
        assertEquals(listOf("failed"), events)

        events.clear()
        // Blank and null URLs are refused at once and, even after idling, add no events.
        assertFalse(FetchDownloadUtils.downloadFile(CustomApplication.instance, " ", callback))
        assertFalse(FetchDownloadUtils.downloadFile(CustomApplication.instance, null, callback))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), events)
    }
}
