package com.nx.android.data

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.RandomAccessFile

/**
 * Lightweight append-to-disk logger. Writes each line to
 * `<filesDir>/nx2a/log.txt` so the in-app Log pane can show last-session
 * history.
 *
 * Rolling: each [init] trims the previous session's file to [MAX_BYTES] so
 * the log doesn't grow without bound.
 */
object AppLog {
    private var writer: BufferedWriter? = null
    private var file: File? = null

    fun init(ctx: Context) {
        // Only the first call sets the path. Later calls keep the open writer and don't roll the
        // file again.
        if (file != null) return
        init(File(ctx.filesDir, "nx2a/log.txt"))
    }

    /** Test seam: point the logger at a given file and roll it. */
    fun init(f: File) {
        // Close any writer on a previous file first, so no line goes to the old path.
        try { writer?.close() } catch (_: Exception) {}
        writer = null
        f.parentFile?.mkdirs()
        file = f
        // Roll before anything is written this session, so only earlier sessions' lines get cut.
        trim()
    }

    fun line(s: String) {
        val f = file ?: return
        try {
            // The writer opens lazily in append mode. Each line is flushed so the Log pane sees it
            // at once. Errors are swallowed, so logging never throws to the caller.
            val w = writer ?: BufferedWriter(FileWriter(f, true)).also { writer = it }
            w.write(s + "\n"); w.flush()
        } catch (_: Exception) {}
    }

    /** The on-disk log file, or null before [init]. */
    fun logFile(): File? = file

    /** The last [maxLines] lines for the in-app Log pane. Returns "" if init wasn't run. */
    fun text(maxLines: Int = 400): String {
        val f = file ?: return ""
        return try {
            if (!f.exists()) "" else f.readLines().takeLast(maxLines).joinToString("\n")
        } catch (_: Exception) { "" }
    }

    fun clear() {
        try { writer?.close() } catch (_: Exception) {}
        writer = null
        // The file field stays set, so the next line() recreates the file.
        file?.delete()
    }

    // Cap on the on-disk log size: 4 MiB.
    const val MAX_BYTES = 4L * 1024 * 1024

    /** Drop whole lines from the START so the file holds only the newest [MAX_BYTES]. */
    private fun trim() {
        val f = file ?: return
        try {
            if (!f.isFile || f.length() <= MAX_BYTES) return
            val kept = RandomAccessFile(f, "r").use { raf ->
                raf.seek(f.length() - MAX_BYTES)
                // Reads exactly the last MAX_BYTES. For example, a 5 MiB file is read from offset
                // 1 MiB. Dropping through the first newline also drops a multi-byte character
                // split by the seek.
                val buf = ByteArray(MAX_BYTES.toInt()).also { raf.readFully(it) }
                val s = String(buf, Charsets.UTF_8)
                val nl = s.indexOf('\n')   // drop the partial line we seeked into
                if (nl >= 0) s.substring(nl + 1) else s
            }
            f.writeText(kept, Charsets.UTF_8)
        } catch (_: Exception) {}
    }
}
