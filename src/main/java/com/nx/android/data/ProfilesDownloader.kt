/*
 * Fetches a release's assets page and package files over HttpURLConnection, passing each address
 * through ServerBase.url first. packagesOf reads the page as text and hands it to
 * ProfilesPackage.packageNamesIn. download streams the body into a sibling ".part" file while
 * hashing it. Only after the hash matches is that file moved onto the destination. Both paths
 * disconnect their connection in a finally block.
 */
package com.nx.android.data

import com.nx.android.domain.ProfilesPackage
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest

/** Downloads profiles packages and reads the package names a release publishes. */
object ProfilesDownloader {
    /** Names of the packages a release publishes. An I/O failure gives an empty list. */
    fun packagesOf(releaseTag: String): List<String> {
        val text = body(ProfilesPackage.assetsPage(releaseTag)) ?: return emptyList()
        return ProfilesPackage.packageNamesIn(text)
    }

    /**
     * Downloads a package to [dest], checked against [expectedSha256] when one is given, and
     * returns the file.
     *
     * Any failure, cancelling included, removes the partial file.
     */
    fun download(
        url: String,
        dest: File,
        expectedSha256: String,
        onProgress: (Float) -> Unit,
        cancelled: () -> Boolean,
    ): Result<File> {
        // The temporary file sits beside dest, so the final renameTo stays within one directory;
        // onFailure deletes it whichever step threw.
        val part = File(dest.path + ".part")
        return runCatching {
            dest.parentFile?.mkdirs()
            val conn = (URL(ServerBase.url(url)).openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000
                readTimeout = 60_000
                setRequestProperty("User-Agent", "nx2android")
            }
            try {
                // Any status other than 200, redirects included, fails the download before
                // anything is written.
                if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                // This is -1 when the server sends no length, and the size > 0 check then skips
                // progress reporting entirely.
                val size = conn.contentLengthLong
                val digest = MessageDigest.getInstance("SHA-256")
                conn.inputStream.use { input ->
                    part.outputStream().use { output ->
                        val buf = ByteArray(64 * 1024)
                        var got = 0L
                        while (true) {
                            // Cancellation is checked once per buffer, before each read, so a read
                            // that blocks ends only through the 60-second read timeout.
                            if (cancelled()) throw IOException("cancelled")
                            val read = input.read(buf)
                            if (read < 0) break
                            output.write(buf, 0, read)
                            digest.update(buf, 0, read)
                            got += read
                            // Example: 32768 of 131072 bytes reports 0.25; coerceIn caps it at 1
                            // when more bytes arrive than announced.
                            if (size > 0) onProgress((got.toFloat() / size).coerceIn(0f, 1f))
                        }
                    }
                }
                // Two lowercase hex digits per byte, so a non-empty expectedSha256 matches only as
                // 64 lowercase hex characters.
                val sum = digest.digest().joinToString("") { "%02x".format(it) }
                // An empty expected hash skips the check, and any downloaded content is accepted.
                if (expectedSha256.isNotEmpty() && sum != expectedSha256) {
                    throw IOException("the package is not the one this build made")
                }
                // The old file is removed first because renameTo can fail while the target still
                // exists.
                if (dest.exists() && !dest.delete()) throw IOException("the old package could not be replaced")
                if (!part.renameTo(dest)) throw IOException("the package could not be put in place")
                dest
            } finally {
                conn.disconnect()
            }
        }.onFailure { part.delete() }
    }

    /**
     * Returns null for a non-200 response or an IOException; other exceptions still propagate to
     * the caller.
     */
    private fun body(url: String): String? = try {
        val conn = (URL(ServerBase.url(url)).openConnection() as HttpURLConnection).apply {
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("User-Agent", "nx2android")
        }
        try {
            if (conn.responseCode != 200) null else conn.inputStream.bufferedReader().use { it.readText() }
        } finally {
            conn.disconnect()
        }
    } catch (e: IOException) {
        null
    }
}
