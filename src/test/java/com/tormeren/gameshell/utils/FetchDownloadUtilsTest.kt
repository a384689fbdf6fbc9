package com.tormeren.gameshell.utils

import android.content.Intent
import android.os.Looper
import androidx.core.content.FileProvider
import com.sun.net.httpserver.HttpServer
import com.tormeren.gameshell.CustomApplication
import java.io.File
import java.net.InetSocketAddress
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class FetchDownloadUtilsTest {

    private val apk = ByteArray(100_000) { it.toByte() }
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/game.apk") { it.sendResponseHeaders(200, apk.size.toLong()); it.responseBody.use { body -> body.write(apk) } }
        start()
    }
    private val baseUrl = "http://127.0.0.1:${server.address.port}"
    private val events = mutableListOf<Any?>()
    private val callback = object : FetchDownloadUtils.DownloadCallback {
        override fun onProgress(progress: Int) { events += progress }
        override fun onCompleted(file: File?) { events += file }
        override fun onFailed() { events += "failed" }
    }

    // FileProvider caches its roots, and each Robolectric test has a files folder of its own
    @Before
    fun forgetFileProviderRoots() =
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()

    @After
    fun stopServer() = server.stop(0)

    private fun download(url: String) {
        assertTrue(FetchDownloadUtils.downloadFile(CustomApplication.instance, url, callback))
        assertTrue(FetchDownloadUtils.isDownloading(url))
        val end = System.currentTimeMillis() + 10_000
        while (events.lastOrNull() !is File && "failed" !in events && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertFalse(FetchDownloadUtils.isDownloading(url))
    }

    @Test
    fun hostStartsCustomApplication() = assertSame(RuntimeEnvironment.getApplication(), CustomApplication.instance)

    @Test
    fun downloadsApk() {
        val url = "$baseUrl/game.apk"
        download(url)

        val file = FetchDownloadUtils.getApkFile(url)
        assertEquals(listOf(100, file), events.takeLast(2))
        assertTrue(apk.contentEquals(file.readBytes()))
        assertFalse(File(file.parent, url.md5() + ".TP").exists())
    }

    @Test
    fun failsForMissingOrBlankUrl() {
        download("$baseUrl/missing.apk")
        assertEquals(listOf("failed"), events)

        events.clear()
        assertFalse(FetchDownloadUtils.downloadFile(CustomApplication.instance, " ", callback))
        assertFalse(FetchDownloadUtils.downloadFile(CustomApplication.instance, null, callback))
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(emptyList<Any>(), events)
    }

    @Test
    fun installsApkThroughFileProvider() {
        val file = FetchDownloadUtils.getApkFile("$baseUrl/game.apk")

        assertTrue(FetchDownloadUtils.installApk(file))

        val intent = shadowOf(CustomApplication.instance).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals("content://com.tormeren.gameshell.TTFileProvider/downloads/${file.name}", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)
    }
}
