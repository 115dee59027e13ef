package com.nx.android.data.firmware

import android.content.Context

import com.nx.android.data.PrefsStore

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

import javax.inject.Inject
import javax.inject.Singleton

/** Owns the firmware cache dir under `filesDir/firmware` and the
 *  PrefsStore-persisted name of the imported zip. */
@Singleton
class FirmwareRepository @Inject constructor(
    @ApplicationContext private val ctx: Context,
    private val prefs: PrefsStore,
) {
    val dir: File get() = File(ctx.filesDir, "firmware")
    val imported: String? get() = prefs.str(PrefsStore.FIRMWARE)
    /**
     * Non-null only when the cache dir exists, can be listed, and holds at least one `.nca` file;
     * otherwise null.
     */
    val folder: String?
        get() {
            val d = dir
            if (!d.isDirectory) return null
            val files = d.listFiles() ?: return null
            return if (files.any { it.name.endsWith(".nca") }) d.absolutePath else null
        }

    /** Replaces the cache with the unpacked zip → returns extracted entry count. */
    fun unpack(zip: File): Int {
        val d = dir
        // The old cache is wiped first so files from an earlier zip never mix with the new one.
        d.deleteRecursively(); d.mkdirs()
        val n = unpackZip(zip, d)
        // The name is stored only after extraction returns; if unpackZip throws, the stored name
        // stays unchanged.
        prefs.put(PrefsStore.FIRMWARE, zip.name)
        return n
    }

    fun clear() {
        dir.deleteRecursively()
        prefs.put(PrefsStore.FIRMWARE, "")
    }
}

/** Unpacks a firmware ZIP to [target], stripping directory structure —
 *  only bare-basename regular entries are extracted.
 *  Security: rejects path traversal, absolute paths,
 *  and any entry whose basename is empty, `.`, or `..`.
 *  Returns count of files extracted. */
internal fun unpackZip(zip: File, target: File): Int {
    var n = 0
    ZipFile(zip).use { z ->
        val entries = z.entries()
        while (entries.hasMoreElements()) {
            val e: ZipEntry = entries.nextElement()
            if (e.isDirectory) continue
            val name = e.name
            if (name.startsWith("/")) continue
            // A `..` in any segment skips the whole entry, even though only the basename would be
            // used.
            if (name.split('/').any { it == ".." }) continue
            // Directory structure is flattened: "a/b/x.nca" becomes "x.nca". Entries sharing a
            // basename overwrite each other, yet each still counts toward n.
            val base = name.substringAfterLast('/')
            // A name ending in '/' that is not flagged as a directory yields an empty basename
            // here.
            if (base.isEmpty() || base == "." || base == "..") continue
            val outFile = File(target, base)
            z.getInputStream(e).use { i -> FileOutputStream(outFile).use { o ->
                i.copyTo(o)
            }}
            n++
        }
    }
    return n
}
