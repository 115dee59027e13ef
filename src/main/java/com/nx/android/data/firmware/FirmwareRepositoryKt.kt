package com.nx.android.data.firmware

import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipFile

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
