package com.nx.android.data

import com.nx.android.domain.UpdateVersion
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Looks up the newest release: the tag is read from the address that
 * `/releases/latest` leads to, and the Atom feed lists the releases.
 * Deciding whether a version is newer is left to [UpdateVersion].
 */
object UpdateChecker {

    private const val BASE = "https://code.example/nx2android/nx2androidX"

    /**
     * Resolves `/releases/latest` with a HEAD request, falling back to GET,
     * and reads the tag from the address it ends at.
     */
    suspend fun latestTag(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            val page = head("$BASE/releases/latest")
                ?: get("$BASE/releases/latest")
                ?: throw IOException("no answer")
            UpdateVersion.tagFromUrl(page) ?: throw IOException("no tag in $page")
        }
    }

    private fun head(url: String): String? = try {
        request(url, "HEAD")
    } catch (e: IOException) {
        null
    }

    private fun get(url: String): String? = try {
        request(url, "GET")
    } catch (e: IOException) {
        null
    }

    /**
     * The Atom feed of releases, read up to [MAX_BODY] bytes.
     */
    suspend fun releaseFeed(): Result<String> = withContext(Dispatchers.IO) {
        runCatching {
            body("$BASE/releases.atom") ?: throw IOException("no answer")
        }
    }

    private const val MAX_BODY = 4 * 1024 * 1024

    private fun body(url: String): String? = try {
        val connection = (URL(ServerBase.url(url)).openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", UA)
        }
        try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw IOException("HTTP ${connection.responseCode}")
            connection.inputStream.readCapped(MAX_BODY).toString(Charsets.UTF_8)
        } finally {
            connection.disconnect()
        }
    } catch (e: IOException) {
        null
    }

    /** Reads the whole stream, failing once it holds more than [max] bytes. */
    private fun InputStream.readCapped(max: Int): ByteArray {
        val out = ByteArrayOutputStream()
        val buf = ByteArray(16 * 1024)
        var total = 0
        while (true) {
            val read = read(buf)
            if (read <= 0) break
            total += read
            if (total > max) throw IOException("the answer is larger than $max bytes")
            out.write(buf, 0, read)
        }
        return out.toByteArray()
    }

    private fun request(url: String, method: String): String? {
        val connection = (URL(ServerBase.url(url)).openConnection() as HttpURLConnection).apply {
            requestMethod = method
            connectTimeout = 15_000
            readTimeout = 15_000
            setRequestProperty("User-Agent", UA)
        }
        return try {
            if (connection.responseCode != HttpURLConnection.HTTP_OK)
                throw IOException("HTTP ${connection.responseCode}")
            connection.url?.toString()
        } finally {
            connection.disconnect()
        }
    }

    private const val UA = "nx2android"
}
