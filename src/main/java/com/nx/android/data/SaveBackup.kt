package com.nx.android.data

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipInputStream
import java.util.zip.ZipOutputStream

/**
 * Save-data packages: one `.zip` can carry a game's live save tree, its device
 * tree, or both.
 *
 * Install-time unpacking is UNTRUSTED input. Every entry is checked against
 * zip-slip paths before it touches the filesystem, and the unpacker refuses
 * packages that carry no files at all.
 */
object SaveBackup {

    const val EXT = "zip"

    /** Where a game's save tree lives inside `filesDir`. */
    fun liveDir(internal: File, titleId: String) = File(internal, "save/$titleId")
    fun deviceDir(internal: File, titleId: String) = File(internal, "save/${titleId}_device")

    /** A clean, human backup name: "<game>-<titleId>-<timestamp>.zip". */
    fun packageName(game: String, titleId: String, stamp: String): String {
        // Sanitizing can leave nothing, such as a name made only of symbols, so a fallback keeps
        // the pieces non-empty.
        val g = sanitize(game).ifEmpty { "save" }
        val t = sanitize(titleId).ifEmpty { "unknown" }
        return "$g-$t-$stamp.$EXT"
    }

    /**
     * The title id that packageName() embeds in a backup's filename
     * ("<game>-<titleId>-<stamp>"), or null if there is no 16-digit hex id there.
     */
    fun titleIdIn(name: String): String? {
        if (!name.endsWith(".$EXT", ignoreCase = true)) return null
        val parts = name.dropLast(EXT.length + 1).split("-")
        if (parts.size < 3) return null
        // Counted from the end so hyphens in the game name cannot shift it; the third-to-last
        // piece is the id only when the stamp itself splits into two pieces at one '-'.
        val id = parts[parts.size - 3]
        return id.takeIf {
            it.length == 16 && it.all { c -> c.isDigit() || c in 'a'..'f' || c in 'A'..'F' }
        }?.uppercase()
    }

    internal fun sanitize(name: String): String = name
        .map { if (it.isLetterOrDigit() || it == '-' || it == '_' || it == '.') it else '_' }
        .joinToString("").trim('_', '.', ' ').take(60)

    /** Writes [main] (+ optional [device]) trees to [out] as a zip. */
    fun writePackage(main: File?, device: File?, treeName: String, out: OutputStream) {
        // Avoids stacking a second buffer on a stream that is already buffered.
        val outBuf = if (out is BufferedOutputStream) out else BufferedOutputStream(out, 8192)
        ZipOutputStream(outBuf).use { zip ->
            main?.let { writeTree(zip, it, treeName) }
            device?.let { writeTree(zip, it, "$treeName.device") }
        }
    }

    private fun writeTree(zip: ZipOutputStream, src: File, top: String) {
        src.walkTopDown().forEach { f ->
            val rel = f.relativeTo(src).path
            // The source root maps to "top" itself; only files and empty directories become
            // entries.
            val entryName = if (rel.isEmpty()) top else "$top/$rel"
            if (f.isDirectory) {
                // Preserve EMPTY directories: a childless directory gets its own
                // entry, since no file entry would recreate it.
                if (f.listFiles()?.isEmpty() == true) {
                    zip.putNextEntry(ZipEntry("$entryName/"))
                    zip.closeEntry()
                }
                return@forEach
            }
            zip.putNextEntry(ZipEntry(entryName))
            f.inputStream().use { it.copyTo(zip) }
            zip.closeEntry()
        }
    }

    /** What a save import will refuse. */
    class Refused(val refusal: Refusal, val entry: String? = null) :
        IOException(if (entry != null) "${refusal.name}: $entry" else refusal.name)

    enum class Refusal {
        TOO_MANY_ENTRIES, BAD_PATH, PATH_ESCAPES, TOO_BIG, NOT_A_PACKAGE
    }

    /** Bounds on an import: a tiny zip can unpack to fill the storage. */
    const val MAX_ENTRIES = 20_000
    /**
     * 512 MiB, that is 536,870,912 bytes.
     */
    const val MAX_UNPACKED = 512L shl 20

    /** Unpacks under [dest], making NO assumption about the wrapper. Refuses
     *  zip-slip paths, oversized packages, and packages without any file. */
    fun unpack(source: InputStream, dest: File): Package {
        dest.mkdirs()
        var total = 0L
        var count = 0
        var accepted = false

        ZipInputStream(
            if (source is BufferedInputStream) source else BufferedInputStream(source, 8192),
        ).use { zip ->
            while (true) {
                val ze = zip.nextEntry ?: break
                // Directory entries count too, so a package of empty folders still hits this
                // limit.
                if (++count > MAX_ENTRIES) throw Refused(Refusal.TOO_MANY_ENTRIES)
                val name = ze.name
                // Absolute paths, backslash separators and drive-style "C:" names are refused
                // outright rather than normalised.
                if (name.isEmpty() || name.startsWith("/") || name.contains("\\") || name.contains(":")) {
                    throw Refused(Refusal.BAD_PATH, name)
                }
                if (name.split("/").any { it == ".." }) throw Refused(Refusal.PATH_ESCAPES, name)
                val out = File(dest, name)
                // The separator is appended so a sibling such as "dest2" cannot pass a prefix test
                // against "dest"; the canonical form also catches escapes that the ".." test above
                // cannot see, such as symlinks.
                if (!out.canonicalPath.startsWith(dest.canonicalPath + File.separator)) {
                    throw Refused(Refusal.PATH_ESCAPES, name)
                }
                if (ze.isDirectory) {
                    out.mkdirs()
                    continue
                }
                accepted = true
                out.parentFile?.mkdirs()
                // The running total carries across entries, so MAX_UNPACKED bounds the whole
                // package, not each file.
                FileOutputStream(out).use { fos -> total = copyBounded(zip, fos, total) }
            }
        }
        // Checked only after the whole stream is read, so a directory-only package is refused
        // after its folders were already created under dest.
        if (!accepted) throw Refused(Refusal.NOT_A_PACKAGE)

        val trees = dest.listFiles()?.filter { it.isDirectory }?.sortedBy { it.name } ?: emptyList()
        val devices = trees.filter { it.name.endsWith(".device") }
        val mains = trees.filter { !it.name.endsWith(".device") }
        val selected = when {
            mains.size == 1 -> mains[0]
            mains.isEmpty() -> null
            else -> {
                // With several main trees, copies of them are gathered under one "tree" folder;
                // the listing above was taken first, so the wrapper never lists itself.
                val wrapper = File(dest, "tree")
                mains.forEach { copyTree(it, File(wrapper, it.name)) }
                wrapper
            }
        }
        val selectedDevice = when {
            selected == null -> null
            // With one main tree, only its own "<name>.device" sibling is paired; otherwise the
            // alphabetically first device tree is used.
            mains.size == 1 -> devices.firstOrNull { it.name == "${mains[0].name}.device" }
            else -> devices.firstOrNull()
        }
        // With no main tree at all, dest itself is handed back as the tree.
        return Package(tree = selected ?: dest, device = selectedDevice)
    }

    /** Copies [input] to [output], refusing once the running total passes [MAX_UNPACKED]. */
    private fun copyBounded(input: InputStream, output: OutputStream, start: Long): Long {
        val buf = ByteArray(8192)
        var total = start
        while (true) {
            val n = input.read(buf)
            if (n < 0) return total
            total += n
            if (total > MAX_UNPACKED) throw Refused(Refusal.TOO_BIG)
            output.write(buf, 0, n)
        }
    }

    class Package(val tree: File, val device: File?)

    /**
     * Swaps a staged save tree (and optional device tree) into place. The live
     * tree is parked, the staging dir is renamed onto it, and the old tree is
     * dropped. If any rename leg fails the previous contents are restored.
     */
    fun swapIn(tree: File, device: File?, live: File, liveDevice: File) {
        live.parentFile?.mkdirs()
        /**
         * Staging beside the live tree keeps renameTo a rename within one directory rather than a
         * move across filesystems.
         */
        val stage = File(live.parentFile, live.name + ".import")
        val stageDevice = File(liveDevice.parentFile, liveDevice.name + ".import")
        /**
         * Clears leftovers from an earlier interrupted import.
         */
        stage.deleteRecursively()
        stageDevice.deleteRecursively()
        // Stage BEFORE touching the live tree: if the copy fails, the game
        // keeps its current save instead of losing it to a half-built import.
        copyTree(tree, stage)
        if (device?.isDirectory == true) copyTree(device, stageDevice)

        val old = File(live.parentFile, live.name + ".old")
        val oldDevice = File(liveDevice.parentFile, liveDevice.name + ".old")
        old.deleteRecursively()
        oldDevice.deleteRecursively()
        var saveParked = false
        var deviceParked = false
        var installed = false
        try {
            if (live.exists()) {
                if (!live.renameTo(old)) throw IOException("Could not stage current save")
                saveParked = true
            }
            if (liveDevice.exists()) {
                if (!liveDevice.renameTo(oldDevice)) throw IOException("Could not stage current device save")
                deviceParked = true
            }
            if (!stage.renameTo(live)) throw IOException("Could not install new save")
            installed = true
            // A device stage exists only if a device tree was copied; otherwise liveDevice ends up
            // absent and the parked device tree is deleted below.
            if (stageDevice.isDirectory && !stageDevice.renameTo(liveDevice)) {
                throw IOException("Could not install new device save")
            }
        } catch (e: Throwable) {
            // The new tree is removed first because renaming the parked tree back onto an existing
            // directory would fail.
            if (installed) live.deleteRecursively()
            // Only restore legs that actually parked a tree; report any that
            // could not be put back.
            val unrecoverable = mutableListOf<String>()
            if (saveParked && old.exists() && !old.renameTo(live)) unrecoverable += "save"
            if (deviceParked && oldDevice.exists() && !oldDevice.renameTo(liveDevice)) unrecoverable += "device save"
            stage.deleteRecursively()
            stageDevice.deleteRecursively()
            if (unrecoverable.isNotEmpty()) {
                throw IOException(
                    "Save install failed and rollback could not restore ${unrecoverable.joinToString()}",
                    e,
                )
            }
            // Rollback fully succeeded, so the original failure is reported unchanged.
            throw e
        }
        old.deleteRecursively()
        oldDevice.deleteRecursively()
    }

    fun copyTree(src: File, dst: File) {
        if (!src.isDirectory) return
        dst.mkdirs()
        src.walkTopDown().forEach { f ->
            val rel = f.relativeTo(src).path
            if (rel.isEmpty()) return@forEach
            val target = File(dst, rel)
            if (f.isDirectory) target.mkdirs()
            else {
                target.parentFile?.mkdirs()
                f.inputStream().use { inp -> target.outputStream().use { out -> inp.copyTo(out) } }
            }
        }
    }

    /**
     * Streams [live] + [device] trees to [out] as a package. Returns false and
     * writes nothing if neither tree carries any files.
     */
    fun export(live: File, device: File?, treeName: String, out: OutputStream): Boolean {
        // A directory with no children counts as nothing to export.
        val main = live.takeIf { it.isDirectory && (it.listFiles()?.isNotEmpty() == true) }
        val dev = device?.takeIf { it.isDirectory && (it.listFiles()?.isNotEmpty() == true) }
        if (main == null && dev == null) return false
        writePackage(main, dev, treeName, out)
        return true
    }

    /**
     * A free path in the same directory as [dest]: [dest] itself if it doesn't
     * exist, then "…-2.zip", "…-3.zip".
     */
    fun freeName(dest: File): File {
        if (!dest.exists()) return dest
        val base = dest.name.removeSuffix(".$EXT")
        var n = 2
        while (true) {
            // For example, "a.zip" becomes "a-2.zip", then "a-3.zip".
            val candidate = File(dest.parentFile, "$base-$n.$EXT")
            if (!candidate.exists()) return candidate
            n++
        }
    }

}
