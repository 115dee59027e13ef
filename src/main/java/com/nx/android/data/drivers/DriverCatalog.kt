/*
 * Holds a fixed list of downloadable driver releases and fetches one over HTTP into the cache
 * directory, then hands the staged archive to Drivers.install. The download runs on the IO
 * dispatcher: it opens a connection, streams the body to a .part file while reporting progress,
 * closes the connection, installs from the staged file, and deletes that file whether or not any
 * step failed. Failures such as non-200 responses, I/O errors and install errors come back as a
 * failed Result, not as a thrown exception.
 */
package com.nx.android.data.drivers

import android.content.Context

import com.nx.android.data.ServerBase
import com.nx.android.domain.drivers.Driver
import com.nx.android.domain.drivers.DriverNote
import com.nx.android.domain.drivers.DriverRelease

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Catalog of downloadable Turnip driver releases. */
object DriverCatalog {
    /**
     * Prefix joined with a release's file name to form its download URL.
     */
    private const val BASE =
        "https://drivers.example/releases/download/v39/"
    /**
     * Second prefix, used only by the two releases whose file names start with Turnip-710.
     */
    private const val TURNIP_710 =
        "https://driver-mirror.example/releases/download/4.6/"

    /**
     * SHIPPED below looks up an entry by its exact file name, so renaming that file here without
     * updating the lookup makes first throw when the object initializes.
     */
    val RELEASES: List<DriverRelease> = listOf(
        DriverRelease(
            "Turnip_Gen8_V39.zip", "Turnip Gen8 V39", "Turnip Gen8 V39",
            DriverNote.GPU_8XX,
            BASE + "Turnip_Gen8_V39.zip",
        ),
        DriverRelease(
            "Turnip-710-720-722-v4.6-sw.zip", "Turnip 710 v4.6 (Switch)", "710 720 & 722 v4.6-sw",
            DriverNote.GPU_7XX_8XX_SWITCH,
            TURNIP_710 + "Turnip-710-720-722-v4.6-sw.zip",
        ),
        DriverRelease(
            "Turnip-710-720-722-v4.6.zip", "Turnip 710 v4.6", "710 720 & 722 v4.6",
            DriverNote.GPU_6XX_7XX_8XX,
            TURNIP_710 + "Turnip-710-720-722-v4.6.zip",
        ),
        DriverRelease(
            "Turnip_v27.0.0-R2.zip", "Turnip 27.0.0-R2", "Turnip 27.0.0-R2",
            DriverNote.GPU_7XX,
            BASE + "Turnip_v27.0.0-R2.zip",
        ),
        DriverRelease(
            "Turnip_v27.0.0-R2-Oneui.zip", "Turnip 27.0.0-R2 (OneUI)", "Turnip 27.0.0-R2-Oneui",
            DriverNote.GPU_7XX_ONE_UI,
            BASE + "Turnip_v27.0.0-R2-Oneui.zip",
        ),
    )

    /** The release shipped with the app (Gen8). */
    val SHIPPED: DriverRelease = RELEASES.first { it.file == "Turnip_Gen8_V39.zip" }

    /**
     * Downloads [release] into a cache-dir staging file, installs it via [Drivers.install] and
     * deletes the staging file afterwards. [onProgress] gets 0f..1f when the length is known.
     */
    suspend fun download(context: Context, release: DriverRelease, onProgress: (Float) -> Unit): Result<Driver> =
        withContext(Dispatchers.IO) {
            // The staging path is the release file name plus .part inside a driver_download cache
            // subfolder, so different releases never share a staging file.
            val staging = File(File(context.cacheDir, "driver_download"), release.file + ".part")
            runCatching {
                // The mkdirs result is ignored; if the folder is missing, outputStream fails below
                // and runCatching turns that into a failed Result.
                staging.parentFile?.mkdirs()
                // Timeouts are in milliseconds: 15 s to connect and 60 s for each blocking read.
                val conn = (URL(ServerBase.url(release.url)).openConnection() as HttpURLConnection).apply {
                    connectTimeout = 15_000
                    readTimeout = 60_000
                    setRequestProperty("User-Agent", "nx2android")
                }
                try {
                    // Any status other than exactly 200, such as 206, becomes an IOException
                    // carrying the code.
                    if (conn.responseCode != 200) throw IOException("HTTP ${conn.responseCode}")
                    // An absent length (contentLengthLong returns -1) maps to 0, which turns off
                    // progress callbacks for this download.
                    val total = conn.contentLengthLong.takeIf { it > 0 } ?: 0L
                    conn.inputStream.use { input ->
                        staging.outputStream().use { out ->
                            val buf = ByteArray(64 * 1024)
                            var done = 0L
                            while (true) {
                                val n = input.read(buf)
                                if (n < 0) break
                                out.write(buf, 0, n)
                                done += n
                                // Runs on the IO thread after each chunk; for example, 3 MiB done
                                // of 12 MiB reports 0.25, and coerceIn caps the value at 1 if more
                                // bytes arrive than were announced.
                                if (total > 0) onProgress((done.toFloat() / total).coerceIn(0f, 1f))
                            }
                        }
                    }
                } finally {
                    // Disconnect in finally so that the connection is released even when the
                    // status check or the copy throws.
                    conn.disconnect()
                }
                // Install reads the staging file only after it is fully written and closed;
                // getOrThrow turns an install failure into this runCatching's failure.
                staging.inputStream().use { input ->
                    Drivers.install(context, input).getOrThrow()
                }
            }.also { staging.delete() }
        }

}
