/*
 * Finds storage roots from the primary external storage directory and the app's per-volume
 * external files dirs, cutting each path before "/Android/data" to get the volume root. list
 * returns labelled roots for display, internal first, without duplicates. removablePortsDirs
 * returns the other volumes, each paired with a "ports" folder inside its app-specific dir.
 */
package com.nx.android.data

import android.content.Context
import android.os.Environment
import com.nx.android.R
import java.io.File

/** Storage volumes visible to the app. */
object StorageVolumes {

    /** Labelled (display label → volume root) entries. */
    fun list(ctx: Context, locale: AppLocale): List<Pair<String, File>> {
        val out = mutableListOf<Pair<String, File>>()
        val internal = Environment.getExternalStorageDirectory()
        if (internal.isDirectory) out += locale.str(R.string.storage_internal) to internal
        for (d in ctx.getExternalFilesDirs(null)) {
            val path = d?.path ?: continue
            if (!path.startsWith("/storage/")) continue
            // For example, "/storage/1234-ABCD/Android/data/pkg/files" yields
            // "/storage/1234-ABCD". A path without that marker is kept whole.
            val root = path.substringBefore("/Android/data")
            if (root == internal.path) continue
            if (out.any { it.second.path == root }) continue
            if (File(root).isDirectory) {
                out += locale.str(R.string.storage_sd_card, root.substringAfterLast('/')) to
                        File(root)
            }
        }
        return out
    }

    /**
     * Raw (dir name under /storage/, app-specific ports dir) pairs of the
     * volumes other than the internal one.
     */
    fun removablePortsDirs(ctx: Context): List<Pair<String, File>> {
        val internal = Environment.getExternalStorageDirectory().absolutePath
        val out = LinkedHashMap<String, File>()
        for (d in ctx.getExternalFilesDirs(null)) {
            val path = d?.path ?: continue
            if (!path.startsWith("/storage/")) continue
            val root = path.substringBefore("/Android/data")
            if (root == internal || !File(root).isDirectory) continue
            // Keyed by the root's last segment, so a later root with the same name replaces the
            // earlier file.
            out[root.substringAfterLast('/')] = File(d, "ports")
        }
        return out.toList()
    }
}
