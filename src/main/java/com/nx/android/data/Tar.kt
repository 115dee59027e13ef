package com.nx.android.data

import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.attribute.PosixFilePermission
import java.util.EnumSet

/**
 * Unpacks ustar archives, including GNU long names and the path and size
 * records of pax extended headers.
 *
 * A member whose data or header record ends early makes [unpack] throw an [IOException].
 */
object Tar {

    fun unpack(input: InputStream, dest: File) {
        val block = ByteArray(512)
        var longName: String? = null
        var paxPath: String? = null
        var paxSize: Long? = null

        while (readFully(input, block)) {
            //  empty blocks, such as the end-of-archive marker, are passed over
            if (block.all { it == 0.toByte() }) continue

            //  a POSIX ustar header may keep the start of a long path in its prefix field
            val prefix = if (cstring(block, 257, 6) == "ustar") cstring(block, 345, 155) else ""
            val name = cstring(block, 0, 100).let { if (prefix.isEmpty()) it else "$prefix/$it" }
            val mode = octal(block, 100, 8)
            var size = octal(block, 124, 12)
            val type = block[156].toInt().toChar()
            val linkname = cstring(block, 157, 100)

            val path = paxPath ?: longName ?: name
            longName = null
            paxPath = null
            paxSize?.let { size = it }
            paxSize = null

            when (type) {
                //  GNU long name: the record's data is the path of the member that follows it.
                'L' -> longName = cstring(readBlock(input, size), 0, size.toInt())
                //  pax extended header: its path and size apply to the member that follows it.
                'x', 'g' -> {
                    val records = readBlock(input, size).toString(Charsets.UTF_8)
                    //  a record is "<len> <key>=<value>\n"
                    Regex("""(\d+) ([a-z]+)=([^\n]*)""").findAll(records).forEach { match ->
                        when (match.groupValues[2]) {
                            "path" -> paxPath = match.groupValues[3]
                            "size" -> match.groupValues[3].toLongOrNull()?.let { paxSize = it }
                        }
                    }
                }
                else -> {
                    val target = File(dest, path)
                    when (type) {
                        '5' -> inside(dest, target).mkdirs()
                        '2' -> {
                            if (target.name == "..") throw IOException("$path lies outside $dest")
                            target.parentFile?.let { inside(dest, it) }
                            target.parentFile?.mkdirs()
                            target.delete()
                            Files.createSymbolicLink(target.toPath(), Paths.get(linkname))
                        }
                        '1' -> {
                            inside(dest, target)
                            target.parentFile?.mkdirs()
                            val original = inside(dest, File(dest, linkname))
                            if (original.exists()) original.copyTo(target, overwrite = true)
                        }
                        '0', 0.toChar() -> {
                            inside(dest, target)
                            target.parentFile?.mkdirs()
                            target.outputStream().use { copyBlock(input, it, size) }
                            applyMode(target, mode)
                        }
                        //  other types are passed over, data included
                        else -> skip(input, size)
                    }
                }
            }
            skip(input, padding(size))
        }
    }

    fun applyMode(target: File, mode: Long) {
        val perms = EnumSet.noneOf(PosixFilePermission::class.java)
        if (mode and 0b100_000_000L != 0L) perms.add(PosixFilePermission.OWNER_READ)
        if (mode and 0b010_000_000L != 0L) perms.add(PosixFilePermission.OWNER_WRITE)
        if (mode and 0b001_000_000L != 0L) perms.add(PosixFilePermission.OWNER_EXECUTE)
        if (mode and 0b000_100_000L != 0L) perms.add(PosixFilePermission.GROUP_READ)
        if (mode and 0b000_010_000L != 0L) perms.add(PosixFilePermission.GROUP_WRITE)
        if (mode and 0b000_001_000L != 0L) perms.add(PosixFilePermission.GROUP_EXECUTE)
        if (mode and 0b000_000_100L != 0L) perms.add(PosixFilePermission.OTHERS_READ)
        if (mode and 0b000_000_010L != 0L) perms.add(PosixFilePermission.OTHERS_WRITE)
        if (mode and 0b000_000_001L != 0L) perms.add(PosixFilePermission.OTHERS_EXECUTE)
        try {
            Files.setPosixFilePermissions(target.toPath(), perms)
        } catch (e: Exception) {
        }
    }

    /** Returns [file] if it resolves, links followed, to a place within [dest]. */
    private fun inside(dest: File, file: File): File {
        val root = dest.canonicalFile.toPath()
        if (!file.canonicalFile.toPath().startsWith(root))
            throw IOException("$file lies outside $dest")
        return file
    }

    private fun padding(size: Long) = (512L - size % 512L) % 512L

    /** Fills [into] unless the stream ends first; returns whether it was filled. */
    private fun readFully(
        input: InputStream, into: ByteArray): Boolean {
        var filled = 0
        while (filled < into.size) {
            val read = input.read(into, filled, into.size - filled)
            if (read < 0) return filled == into.size
            filled += read
        }
        return true
    }

    private fun readBlock(input: InputStream, size: Long): ByteArray {
        val data = ByteArray(size.toInt())
        if (!readFully(input, data)) throw IOException("the archive ended early: a header record was cut short")
        return data
    }

    /**
     * Streams one entry's data out, without holding it anywhere on the way.
     */
    private fun copyBlock(input: InputStream, out: OutputStream, size: Long) {
        val chunk = ByteArray(64 * 1024)
        var left = size
        while (left > 0) {
            val read = input.read(chunk, 0, minOf(chunk.size.toLong(), left).toInt())
            if (read < 0) break
            out.write(chunk, 0, read)
            left -= read
        }
        if (left > 0) {
            throw IOException(
                "the archive ended $left bytes early: " +
                        "a file was cut short")
        }
    }

    private fun skip(input: InputStream, size: Long) {
        var left = size
        while (left > 0) {
            val skipped = input.skip(left)
            if (skipped <= 0) {
                input.read()
                left -= 1
            } else {
                left -= skipped
            }
        }
    }

    private fun cstring(
        buf: ByteArray, at: Int, len: Int): String {
        var end = at
        while (end < at + len && buf[end].toInt() != 0) end++
        return String(buf, at, end - at, Charsets.UTF_8)
    }

    private fun octal(
        buf: ByteArray, at: Int, len: Int): Long {
        val text = cstring(buf, at, len).trim()
        if (text.isEmpty()) return 0
        //  a field that does not parse reads as 0
        return try {
            text.toLong(8)
        } catch (e: NumberFormatException) {
            0
        }
    }
}
