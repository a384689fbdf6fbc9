/*
 * Downloads an APK with the Fetch library into the app's storage root, then renames it and opens
 * the system installer. downloadFile builds a Fetch client and enqueues one request for the URL.
 * It records the request in downloadIds until a terminal listener event or an enqueue error
 * removes it, and isDownloading reads that map. On completion the ".TP" file is renamed to ".apk"
 * in a coroutine, installApk starts the install intent, and the callback hears the result on the
 * main thread. getApkFile rebuilds that same ".apk" path for a URL.
 */
package com.tormeren.gameshell.utils

import files.storage.common.io.utils.StorageUtils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build

import androidx.core.content.FileProvider

import com.tormeren.gameshell.CustomApplication
import com.tonyodev.fetch2.Download
import com.tonyodev.fetch2.Fetch
import com.tonyodev.fetch2.FetchConfiguration
import com.tonyodev.fetch2.FetchListener
import com.tonyodev.fetch2.NetworkType
import com.tonyodev.fetch2.Priority
import com.tonyodev.fetch2.Request
import com.tonyodev.fetch2core.DownloadBlock
import com.tonyodev.fetch2okhttp.OkHttpDownloader

import java.io.File

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

import okhttp3.OkHttpClient

object FetchDownloadUtils {

    /**
     * Holds an entry only from just before enqueue until completion, cancel, error, removal or
     * enqueue failure, so a present entry means the download is still in flight.
     */
    private val downloadIds = mutableMapOf<String, String>() // url -> requestId

    /**
     * Returns false only for a null or blank URL and true once the request is handed to Fetch; the
     * actual outcome arrives later through callBack.
     */
    fun downloadFile(context: Context, downloadUrl: String?, callBack: DownloadCallback): Boolean {
        if (downloadUrl.isNullOrBlank()) {
            return false
        }

        val appContext = CustomApplication.instance
        // 下载根目录
        val rootDir = StorageUtils.getRootDir(appContext)
        // Naming the file by the URL's md5() makes the same URL give the same temp file here and
        // the same ".apk" path in onCompleted and getApkFile.
        val fileName = "/downloads/" + downloadUrl.md5() + ".TP" // 先下载为 .TP 文件
        val destinationFile = File(rootDir, fileName)
        
        // 创建 Fetch 配置
        val fetchConfiguration = FetchConfiguration.Builder(appContext)
            .setDownloadConcurrentLimit(3)
            .setHttpDownloader(OkHttpDownloader(OkHttpClient.Builder().build()))
            .build()

        val fetch = Fetch.getInstance(fetchConfiguration)
        
        // 创建下载请求（暂时使用临时文件路径，后续会移动）
        val request = Request(downloadUrl, destinationFile.toString()).apply {
            priority = Priority.HIGH
            networkType = NetworkType.ALL
        }
        
        // 保存下载ID
        downloadIds[downloadUrl] = request.id.toString()

        // Replaced by the Request that Fetch passes to the enqueue success callback, and
        // onCompleted reads the file path from whichever value is current.
        var currentRequest = request
        
        val listener = object : FetchListener {
            override fun onAdded(download: Download) {}

            override fun onQueued(download: Download, waitingOnNetwork: Boolean) {}

            override fun onWaitingNetwork(download: Download) {}

            override fun onCompleted(download: Download) {
                // The listener can see events for other downloads on this Fetch instance, so each
                // terminal callback checks the id before detaching itself and closing the
                // instance.
                if (download.id != request.id) return
                fetch.removeListener(this).close()
                downloadIds.remove(downloadUrl)
                
                // Rename and install run inside a coroutine rather than in the listener callback,
                // and every callBack result from here is posted to Dispatchers.Main.
                GlobalScope.launch {
                    // 获取下载的文件路径
                    val downloadedFilePath = currentRequest.fileUri.path
                    if (downloadedFilePath == null) {
                        launch(Dispatchers.Main) {
                            callBack.onFailed()
                        }
                        return@launch
                    }
                    
                    val downloadedFile = File(downloadedFilePath)
                    
                    // 重命名为 .apk 文件
                    val apkFileName = "/downloads/" + downloadUrl.md5() + ".apk"
                    val apkFile = File(StorageUtils.getRootDir(CustomApplication.instance), apkFileName)
                    // Success is judged below by whether apkFile exists, not by the value renameTo
                    // returns.
                    downloadedFile.renameTo(apkFile)
                    
                    if (apkFile.exists()) {
                        // 尝试安装APK
                        installApk(apkFile)
                        launch(Dispatchers.Main) {
                            callBack.onCompleted(apkFile)
                        }
                    } else {
                        launch(Dispatchers.Main) {
                            callBack.onFailed()
                        }
                    }
                }
            }

            override fun onProgress(download: Download, etaInMilliSeconds: Long, downloadedBytesPerSecond: Long) {
                // A negative progress value is reported as 0. Unlike onCompleted, this calls
                // callBack on the listener's own thread.
                val progress = download.progress.coerceAtLeast(0)
                if (download.id == request.id) callBack.onProgress(progress)
            }

            override fun onPaused(download: Download) {}

            override fun onStarted(download: Download, downloadBlocks: List<DownloadBlock>, totalBlocks: Int) {}

            // On resume the current progress is sent again, so a caller's display matches the
            // paused position.
            override fun onResumed(download: Download) {
                val progress = download.progress.coerceAtLeast(0)
                if (download.id == request.id) callBack.onProgress(progress)
            }

            // Cancel, error and removal all take the same path: detach, close, drop the map entry
            // and report onFailed.
            override fun onCancelled(download: Download) {
                if (download.id != request.id) return
                fetch.removeListener(this).close()
                downloadIds.remove(downloadUrl)
                callBack.onFailed()
            }

            override fun onError(download: Download, error: com.tonyodev.fetch2.Error, throwable: Throwable?) {
                if (download.id != request.id) return
                fetch.removeListener(this).close()
                downloadIds.remove(downloadUrl)
                callBack.onFailed()
            }

            override fun onDownloadBlockUpdated(download: Download, downloadBlock: DownloadBlock, totalBlocks: Int) {}

            override fun onRemoved(download: Download) {
                if (download.id != request.id) return
                fetch.removeListener(this).close()
                downloadIds.remove(downloadUrl)
                callBack.onFailed()
            }
        }
        
        fetch.addListener(listener)
        // If Fetch rejects the request, the listener is detached and the map entry dropped as for
        // a failed download.
        fetch.enqueue(request, { result: Request ->
            currentRequest = result
        }, { error: com.tonyodev.fetch2.Error ->
            fetch.removeListener(listener).close()
            downloadIds.remove(downloadUrl)
            callBack.onFailed()
        })
        
        return true
    }

    /**
     * 安装APK文件
     */
    fun installApk(file: File): Boolean {
        try {
            val i = Intent(Intent.ACTION_VIEW)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                // Assigning flags clears any earlier ones, then NEW_TASK is added because
                // startActivity is called on the application context, not an Activity.
                i.flags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                try {
                    val authority = CustomApplication.instance.packageName + ".TTFileProvider"
                    val uri = FileProvider.getUriForFile(CustomApplication.instance, authority, file)
                    i.action = Intent.ACTION_VIEW
                    i.setDataAndType(uri, "application/vnd.android.package-archive")
                } catch (e: Exception) {
                    // If the URI lookup fails, this is only logged and the intent is still started
                    // without data or type.
                    e.printStackTrace()
                }
            } else {
                i.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                i.setDataAndType(Uri.fromFile(file), "application/vnd.android.package-archive")
            }
            CustomApplication.instance.startActivity(i)
            return true
        } catch (e: Exception) {
            // Any exception from building or starting the intent, such as no activity able to
            // handle it, gives false.
            return false
        }
    }
    
    /**
     * 获取APK文件路径（通过URL的MD5）
     */
    fun getApkFile(url: String?): File {
        val rootDir = StorageUtils.getRootDir(CustomApplication.instance)
        val apkFileName = "/downloads/" + url.md5() + ".apk"
        return File(rootDir, apkFileName)
    }

    /**
     * 检查是否正在下载
     */
    fun isDownloading(downloadUrl: String?): Boolean {
        if (downloadUrl.isNullOrBlank()) return false
        val requestId = downloadIds[downloadUrl]
        // A URL counts as downloading only while downloadIds holds a non-blank id for it.
        return !requestId.isNullOrBlank()
    }

    /**
     * onProgress passes the clamped Fetch progress value, and onCompleted passes the renamed
     * ".apk" file after install has been attempted.
     */
    interface DownloadCallback {
        fun onProgress(progress: Int)
        fun onCompleted(file: File?)
        fun onFailed()
    }
}
