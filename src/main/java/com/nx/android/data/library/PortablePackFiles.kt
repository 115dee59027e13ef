package com.nx.android.data.library

import com.nx.android.domain.PortablePack
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException

/**
 * Copia en disco de un pack portable. La exportación escribe en `<nombre>.partial` y sólo al terminar la copia
 * entera la renombra al nombre final; si algo falla, la carpeta parcial se borra.
 */
object PortablePackFiles {

    private const val CHUNK_REPORT = 4L * 1024 * 1024

    /**
     * Exporta un pack completo a [targetDir] bajo [PortablePack.folderName]. No toca [pack]: sólo lo lee.
     * Bloqueante — usar fuera del main thread.
     */
    fun export(
        pack: File,
        romfsAt: String,
        targetDir: File,
        name: String,
        onProgress: (PortablePack.Progress) -> Unit = {},
    ): PortablePack.Result {
        if (!pack.isDirectory) return PortablePack.Result.fail("no_pack")
        val dst = File(targetDir, PortablePack.folderName(name))
        if (dst.exists()) return PortablePack.Result.fail("exists")

        val manifest = PortablePack.readManifest(pack) ?: return PortablePack.Result.fail("no_manifest")
        val romfs = if (romfsAt.isNotEmpty()) File(romfsAt) else File(pack, PortablePack.ROMFS)
        // Si el romfs cuelga directamente del pack, la copia del pack ya lo incluye.
        val romfsAlreadyHere = romfs.parentFile?.absolutePath == pack.absolutePath
        if (!romfs.isDirectory) return PortablePack.Result.fail("no_romfs")

        val tmp = File(targetDir, "${dst.name}.partial")
        try {
            targetDir.mkdirs()
            if (!targetDir.isDirectory) return PortablePack.Result.fail("no_target")
            tmp.deleteRecursively()

            // Total para el porcentaje, calculado por adelantado.
            val total = Count()
            countTree(pack, exclude = setOf("saves", "nx2a-data.json", "env.txt"), into = total)
            if (!romfsAlreadyHere) countTree(romfs, exclude = emptySet(), into = total)
            onProgress(PortablePack.Progress(0, total.files, 0, total.bytes))

            val copied = Count()
            if (!copyTree(pack, tmp, exclude = setOf("saves", "nx2a-data.json", "env.txt"),
                    copied = copied, total = total, onProgress = onProgress)) return failPartial(tmp, "copy_failed")
            if (!romfsAlreadyHere && !copyTree(romfs, File(tmp, PortablePack.ROMFS), exclude = emptySet(),
                    copied = copied, total = total, onProgress = onProgress)) return failPartial(tmp, "copy_failed")

            // Manifiesto y env se escriben aparte, adaptados a la copia exportada.
            File(tmp, "nx2a-data.json").writeText(PortablePack.manifestForExport(manifest).toString(2))
            val envSrc = File(pack, "env.txt")
            File(tmp, "env.txt")
                .writeText(PortablePack.envForFolder(if (envSrc.isFile) envSrc.readText() else "", dst))
            copied.files += 2

            // tmp y dst están ambos en targetDir: el rename coloca todo o nada.
            if (!tmp.renameTo(dst)) return failPartial(tmp, "cannot_place")
            return PortablePack.Result.ok(dst.absolutePath, copied.files, copied.bytes)
        } catch (e: Exception) {
            // Un fallo no deja la carpeta parcial atrás.
            tmp.deleteRecursively()
            return PortablePack.Result.fail(e.message ?: e.javaClass.simpleName)
        }
    }

    private fun failPartial(tmp: File, why: String): PortablePack.Result {
        tmp.deleteRecursively()
        return PortablePack.Result.fail(why)
    }

    /** Reescribe `env.txt` de [dir] con [PortablePack.envForFolder] para su carpeta actual; false si no existe o falla. */
    fun placeEnv(dir: File): Boolean {
        val f = File(dir, "env.txt"); if (!f.isFile) return false
        return try {
            val text = f.readText(); val out = PortablePack.envForFolder(text, dir)
            if (out != text) f.writeText(out); true
        } catch (_: Exception) { false }
    }

    // ─── Árboles ───

    private data class Count(var files: Int = 0, var bytes: Long = 0)

    private fun countTree(src: File, exclude: Set<String>, into: Count) {
        src.listFiles()?.forEach { f ->
            if (f.name in exclude) return@forEach
            if (f.isDirectory) countTree(f, emptySet(), into) else { into.files++; into.bytes += f.length() }
        }
    }

    private fun copyTree(
        src: File, dst: File, exclude: Set<String>,
        copied: Count, total: Count,
        onProgress: (PortablePack.Progress) -> Unit,
    ): Boolean {
        if (!dst.isDirectory && !dst.mkdirs()) return false
        for (f in src.listFiles() ?: return true) {
            if (f.name in exclude) continue
            val target = File(dst, f.name)
            if (f.isDirectory) {
                if (!copyTree(f, target, emptySet(), copied, total, onProgress)) return false
            } else {
                if (!copyFile(f, target) { bytes ->
                        onProgress(PortablePack.Progress(copied.files, total.files, copied.bytes + bytes, total.bytes))
                    }) return false
                copied.files++
                copied.bytes += target.length()
                onProgress(PortablePack.Progress(copied.files, total.files, copied.bytes, total.bytes))
            }
        }
        return true
    }

    /** Devuelve true si tras copiar [src] y [dst] miden lo mismo. Si no, el llamador cancela. */
    private fun copyFile(src: File, dst: File, onChunk: (Long) -> Unit = {}): Boolean = try {
        var done = 0L
        var lastReport = 0L
        FileInputStream(src).use { input ->
            FileOutputStream(dst).use { out ->
                val buf = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buf)
                    if (n < 0) break
                    out.write(buf, 0, n)
                    done += n
                    if (done - lastReport >= CHUNK_REPORT) { onChunk(done); lastReport = done }
                }
            }
        }
        onChunk(done)
        src.length() == dst.length()
    } catch (_: IOException) { false }
}
