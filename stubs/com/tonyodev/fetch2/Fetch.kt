// Stand-in for the Fetch2 download library, which no registry serves: it downloads each request over OkHttp,
// at most the configured number at once, and reports to every instance's listeners on the main thread.
package com.tonyodev.fetch2

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2okhttp.OkHttpDownloader
import java.io.File
import java.util.concurrent.Semaphore
import kotlin.concurrent.thread

enum class Priority { NORMAL, HIGH }

enum class NetworkType { ALL }

enum class Error { REQUEST_NOT_SUCCESSFUL, UNKNOWN_IO_ERROR }

class Download(val id: Int, val progress: Int)

class Request(val url: String, val file: String) {
    val id = (url + file).hashCode()
    var priority = Priority.NORMAL
    var networkType = NetworkType.ALL
    val fileUri: Uri get() = Uri.fromFile(File(file))
}

interface FetchListener {
    fun onAdded(download: Download)
    fun onQueued(download: Download, waitingOnNetwork: Boolean)
    fun onWaitingNetwork(download: Download)
    fun onCompleted(download: Download)
    fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long)
    fun onPaused(download: Download)
    fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int)
    fun onResumed(download: Download)
    fun onCancelled(download: Download)
    fun onError(download: Download, error: Error, throwable: Throwable?)
    fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int)
    fun onRemoved(download: Download)
}

class FetchConfiguration(val downloadConcurrentLimit: Int, val httpDownloader: OkHttpDownloader) {

    class Builder(context: Context) {
        private var limit = 1
        private lateinit var downloader: OkHttpDownloader

        fun setDownloadConcurrentLimit(limit: Int) = apply { this.limit = limit }

        fun setHttpDownloader(downloader: OkHttpDownloader) = apply { this.downloader = downloader }

        fun build() = FetchConfiguration(limit, downloader)
    }
}

class Fetch private constructor(private val configuration: FetchConfiguration) {

    private val slots = Semaphore(configuration.downloadConcurrentLimit)

    fun addListener(listener: FetchListener) = apply { listeners.add(listener) }

    fun removeListener(listener: FetchListener) = apply { listeners.remove(listener) }

    /**
     * func runs at once on the calling thread, before any download work starts; Fetch2 calls it
     * later on the main thread once the request is added.
     */
    fun enqueue(request: Request, func: (Request) -> Unit, func2: (Error) -> Unit) = apply {
        func(request)
        thread {
            slots.acquire()
            try {
                download(request)
            } catch (e: Exception) {
                report { it.onError(Download(request.id, -1), Error.UNKNOWN_IO_ERROR, e) }
            } finally {
                slots.release()
            }
        }
    }

    /**
     * Only onProgress, onCompleted and onError reach listeners here, and eta and speed are always
     * -1; Fetch2 also reports onAdded, onQueued and onStarted.
     */
    private fun download(request: Request) {
        val httpRequest = okhttp3.Request.Builder().url(request.url).build()
        configuration.httpDownloader.client.newCall(httpRequest).execute().use { response ->
            if (!response.isSuccessful) return report { it.onError(Download(request.id, -1), Error.REQUEST_NOT_SUCCESSFUL, null) }
            val body = response.body!!
            val total = body.contentLength()
            val input = body.byteStream()
            val buffer = ByteArray(8192)
            var read = 0L
            var progress = -1
            File(request.file).apply { parentFile?.mkdirs() }.outputStream().use { output ->
                while (true) {
                    val count = input.read(buffer).takeIf { it >= 0 } ?: break
                    output.write(buffer, 0, count)
                    read += count
                    val percent = if (total > 0) (read * 100 / total).toInt() else -1
                    if (percent != progress) report { it.onProgress(Download(request.id, percent), -1, -1) }
                    progress = percent
                }
            }
            report { it.onCompleted(Download(request.id, 100)) }
        }
    }

    /**
     * This only evicts pooled connections; Fetch2's close releases the instance, which cannot be
     * used afterwards.
     */
    fun close() = configuration.httpDownloader.client.connectionPool.evictAll()

    private fun report(call: (FetchListener) -> Unit) {
        Handler(Looper.getMainLooper()).post { listeners.toList().forEach(call) }
    }

    companion object {
        private val listeners = mutableListOf<FetchListener>()

        fun getInstance(fetchConfiguration: FetchConfiguration) = Fetch(fetchConfiguration)
    }
}
