package com.nx.android.data.library

import com.nx.android.domain.PackMover
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.util.ArrayDeque

object PackMoverFiles {

    /** Отчёт о ходе копирования внутри файла — раз в четыре мегабайта. */
    private const val CHUNK_REPORT = 4L * 1024 * 1024

    fun move(
        pack: File,
        targetDir: File,
        onProgress: (PackMover.Progress) -> Unit = {},
    ): PackMover.Result {
        if (!pack.isDirectory) return PackMover.Result.fail("the pack is not there")
        val finalDir = File(targetDir, pack.name)
        // When the pack already sits in the target folder, nothing is copied, so the source is
        // never deleted onto itself.
        if (finalDir.absolutePath == pack.absolutePath) return PackMover.Result.ok()

        // Копия собирается в .partial и занимает место пачки только после сверки.
        val partial = File(targetDir, pack.name + ".partial")
        val stowedSaves = File(targetDir, pack.name + ".saves-keep")
        // A move that stops before the swap puts the saves it set aside back into the pack in place.
        fun putSavesBack() = stowedSaves.renameTo(File(finalDir, "saves"))

        return try {
            targetDir.mkdirs()
            if (!targetDir.isDirectory) return PackMover.Result.fail("the target folder cannot be created")

            // Сохранения уже лежащей на месте пачки откладываем в сторону,
            // чтобы вернуть их в новую пачку после обмена.
            if (finalDir.isDirectory) {
                val oldSaves = File(finalDir, "saves")
                if (oldSaves.isDirectory) {
                    stowedSaves.deleteRecursively()
                    if (!oldSaves.renameTo(stowedSaves)) {
                        return PackMover.Result.fail("the old pack's saves cannot be put aside")
                    }
                }
            }

            partial.deleteRecursively()
            val source = measure(pack)
            onProgress(PackMover.Progress(0, source.files, 0, source.bytes))

            val copied = copyTree(pack, partial, source, onProgress)
            if (copied == null) {
                partial.deleteRecursively()
                putSavesBack()
                return PackMover.Result.fail("a file cannot be copied")
            }
            // The target count is built from lengths of written files, while the source count
            // comes from measure() before copying; a file that changed in between fails this
            // check.
            if (copied.target.files != copied.source.files || copied.target.bytes != copied.source.bytes) {
                partial.deleteRecursively()
                putSavesBack()
                return PackMover.Result.fail("the copy does not match the pack")
            }

            // Обмен: копия встаёт на место пачки, отложенные сохранения
            // возвращаются в неё, источник стирается.
            finalDir.deleteRecursively()
            if (!partial.renameTo(finalDir)) {
                partial.deleteRecursively()
                return PackMover.Result.fail("the pack cannot be put in place")
            }
            if (stowedSaves.isDirectory) {
                val adopted = File(finalDir, "saves")
                adopted.parentFile?.mkdirs()
                adopted.deleteRecursively()
                // Saves that cannot be put back stay set aside, and the source stays, so nothing
                // is lost and a retry adopts them.
                if (!stowedSaves.renameTo(adopted)) return PackMover.Result.fail("the old pack's saves cannot be put back")
                stowedSaves.deleteRecursively()
            }
            // The source is deleted only after the copy has taken its place.
            pack.deleteRecursively()

            PackMover.Result(true, null, copied.target.files, copied.target.bytes)
        } catch (e: Exception) {
            partial.deleteRecursively()
            // Saves that cannot go back into a pack in place stay set aside rather than be deleted.
            putSavesBack()
            // A null message falls back to the exception's class name.
            PackMover.Result.fail(e.message ?: e.javaClass.simpleName)
        }
    }

    private data class Count(val files: Int, val bytes: Long)
    private data class Copied(val target: Count, val source: Count)

    private fun measure(src: File): Count {
        var files = 0
        var bytes = 0L
        val stack = ArrayDeque<File>().apply { addLast(src) }
        while (stack.isNotEmpty()) {
            for (e in stack.removeLast().listFiles().orEmpty()) {
                if (e.isDirectory) stack.addLast(e) else { files++; bytes += e.length() }
            }
        }
        return Count(files, bytes)
    }

    private fun copyTree(
        src: File,
        dst: File,
        total: Count,
        onProgress: (PackMover.Progress) -> Unit,
    ): Copied? {
        dst.mkdirs()
        if (!dst.isDirectory) return null
        var files = 0
        var bytes = 0L
        val stack = ArrayDeque<File>().apply { addLast(src) }
        while (stack.isNotEmpty()) {
            // An unlistable directory is skipped, as in measure(), so both counts leave it out.
            for (entry in stack.removeLast().listFiles() ?: continue) {
                val out = File(dst, entry.relativeTo(src).path)
                if (entry.isDirectory) {
                    out.mkdirs()
                    stack.addLast(entry)
                    continue
                }
                out.parentFile?.mkdirs()
                // Ход внутри файла сообщается после записанных кусков.
                val copiedOk = copyFile(entry, out) { onProgress(PackMover.Progress(files, total.files, bytes + it, total.bytes)) }
                if (!copiedOk) return null
                files++
                bytes += out.length()
                onProgress(PackMover.Progress(files, total.files, bytes, total.bytes))
            }
        }
        return Copied(Count(files, bytes), total)
    }

    /**
     * Only IOException becomes false; other exceptions reach the catch in move().
     */
    private fun copyFile(src: File, dst: File, onChunk: (Long) -> Unit): Boolean = try {
        var copied = 0L
        FileInputStream(src).use { input ->
            FileOutputStream(dst).use { output ->
                val buffer = ByteArray(64 * 1024)
                var lastReport = 0L
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    copied += read
                    // CHUNK_REPORT is 4,194,304 bytes, so with the 64 KiB buffer a report comes
                    // about every 64 full reads.
                    if (copied - lastReport >= CHUNK_REPORT) {
                        onChunk(copied)
                        lastReport = copied
                    }
                }
            }
        }
        // The last report always fires, even for an empty file with 0 bytes, so progress reaches
        // the file's full size.
        onChunk(copied)
        // Копия годна, только если её размер совпал с оригиналом.
        src.length() == dst.length()
    } catch (e: IOException) {
        false
    }
}
