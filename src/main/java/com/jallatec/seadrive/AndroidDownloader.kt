/*
 * Fetches a URL with OkHttp on its dispatcher thread and streams the body into a file under the
 * app's external Downloads folder. Each chunk read posts the running byte total on EventBus, and a
 * final event follows once the file is closed. A failed call or an unsuccessful HTTP status is
 * only printed and posts no event.
 */
package com.jallatec.seadrive

import android.content.Context
import android.os.Environment
import java.io.File
import java.io.IOException
import okhttp3.Call
import okhttp3.Callback
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.greenrobot.eventbus.EventBus

/**
 * Downloads files over HTTP off the main thread into the app's external Downloads folder, posting
 * DownloadFileProgressEvent while it reads and DownloadFileEvent when a file is whole.
 */
class AndroidDownloader(private val context: Context) {
    private val client = OkHttpClient()

    /**
     * Saves url as Downloads/folder/<the url's last segment>.
     */
    fun downloadFile(url: String, folder: String) {
        val request = Request.Builder().url(url).get().build()
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                e.printStackTrace()
            }

            override fun onResponse(call: Call, response: Response) {
                response.use {
                    if (!it.isSuccessful) {
                        println("Download of $url failed with ${it.code}")
                        return
                    }
                    val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), folder)
                    directory.mkdirs()
                    // The name is everything after the last slash, query included: a URL ending in
                    // /a.zip?v=2 saves as a.zip?v=2, and an existing file of that name is
                    // overwritten.
                    val file = File(directory, url.substringAfterLast('/'))
                    val buffer = ByteArray(8192)
                    var total = 0L
                    it.body!!.byteStream().use { input ->
                        file.outputStream().use { output ->
                            while (true) {
                                val read = input.read(buffer)
                                if (read < 0) break
                                output.write(buffer, 0, read)
                                total += read
                                // Posted after every chunk, so a 20000-byte body read in full
                                // 8192-byte chunks posts 8192, 16384 and 20000.
                                EventBus.getDefault().post(DownloadFileProgressEvent(file.absolutePath, total))
                            }
                        }
                    }
                    // Sent only after both streams have closed.
                    EventBus.getDefault().post(DownloadFileEvent(file.absolutePath))
                }
            }
        })
    }
}
