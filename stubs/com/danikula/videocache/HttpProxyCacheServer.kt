// Replacement for the video cache proxy: getProxyUrl fetches the URL (with the HeaderInjector's
// headers) into the app's cache folder in the background and hands back the cached file's URL once it
// is there, the original URL until then. No local HTTP server: the player reads the file directly.
package com.danikula.videocache

import android.content.Context
import android.net.Uri
import android.util.Log
import com.danikula.videocache.headers.HeaderInjector
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.concurrent.Executors

class HttpProxyCacheServer private constructor(private val cacheDir: File, private val headerInjector: HeaderInjector?) {

    private val fetching = mutableSetOf<String>()
    private val executor = Executors.newSingleThreadExecutor()

    fun getProxyUrl(url: String): String {
        val file = File(cacheDir, MessageDigest.getInstance("MD5").digest(url.toByteArray()).joinToString("") { "%02x".format(it) })
        if (file.exists()) return Uri.fromFile(file).toString()
        synchronized(fetching) {
            if (fetching.add(url)) executor.execute { fetch(url, file) }
        }
        return url
    }

    private fun fetch(url: String, file: File) {
        val part = File(file.path + ".download")
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            headerInjector?.addHeaders(url)?.forEach { (name, value) -> connection.setRequestProperty(name, value) }
            try {
                cacheDir.mkdirs()
                connection.inputStream.use { input -> part.outputStream().use { input.copyTo(it) } }
                part.renameTo(file)
            } finally {
                connection.disconnect()
            }
        } catch (e: IOException) {
            Log.w("HttpProxyCacheServer", "Fetching $url failed", e)
            part.delete()
        } finally {
            synchronized(fetching) { fetching.remove(url) }
        }
    }

    class Builder(context: Context) {
        private val cacheDir = File(context.cacheDir, "video-cache")
        private var headerInjector: HeaderInjector? = null

        fun headerInjector(headerInjector: HeaderInjector) = apply { this.headerInjector = headerInjector }

        fun build() = HttpProxyCacheServer(cacheDir, headerInjector)
    }
}
