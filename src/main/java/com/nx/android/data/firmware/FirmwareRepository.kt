package com.nx.android.data.firmware

import android.content.Context

import com.nx.android.data.PrefsStore

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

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
