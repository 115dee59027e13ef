package com.nx.android.domain

import java.io.File
import org.json.JSONObject

/**
 * Grammar of a portable data folder: folder naming, manifest JSON handling and
 * `env.txt` path rewriting.
 *
 *  - `nx2a-data.json` manifest with `title_id` and `name`; `romfs_at` is dropped on export.
 *  - A romfs dir and a saves dir by fixed names.
 *  - `env.txt` at folder root, whose path values are re-pointed at the importing folder;
 *    other lines are kept verbatim.
 */
object PortablePack {

    const val MANIFEST = "nx2a-data.json"
    const val ROMFS = "RomFS"
    const val SAVES = "saves"
    const val ENV = "env.txt"

    /** Characters not allowed in a folder name; each is replaced by '_'. */
    private val ILLEGAL = Regex("[\\\\/:*?\"<>|\\x00-\\x1F]")

    fun folderName(name: String): String {
        val s = name.trim().replace(ILLEGAL, "_").trim('.', ' ', '_').ifEmpty { "port" }
        return s.take(80)
    }

    /** A copy of [manifest] without the `romfs_at` field. */
    fun manifestForExport(manifest: JSONObject): JSONObject =
        JSONObject(manifest.toString()).apply { remove("romfs_at") }

    /** Drops `DM_ROMFS` lines and re-points any value that ends with one of the known
     *  pack paths (and is absolute) to the same suffix under [folder]'s absolute path.
     *  Comments, blank lines and all other lines are kept verbatim. */
    fun envForFolder(env: String, folder: File): String {
        val base = folder.absolutePath.trimEnd('/')
        return env.lineSequence().mapNotNull { line ->
            if (line.trimStart().startsWith("#") || '=' !in line) return@mapNotNull line
            val rawKey = line.substringBefore('=', "")
            if (rawKey.trim() == "DM_ROMFS") return@mapNotNull null
            val value = line.substringAfter('=')
            val suffix = PACK_PATHS.firstOrNull { value.endsWith(it) && value.length > it.length }
            if (suffix != null && value.dropLast(suffix.length).startsWith("/")) "$rawKey=$base$suffix" else line
        }.joinToString("\n").trimEnd('\n') + "\n"
    }

    /** Path suffixes whose values are re-pointed into the pack folder. */
    private val PACK_PATHS = listOf(
        "/host/libdmplay.so",
        "/drivers",
        "/mods",
        "/$SAVES",
    )

    data class Validation(
        val ok: Boolean,
        val failure: String? = null,
        val titleId: String = "",
        val name: String = "",
    )

    fun readManifest(dir: File): JSONObject? = try {
        File(dir, MANIFEST).takeIf { it.isFile }?.readText()?.let(::JSONObject)
    } catch (_: Exception) { null }

    /** A pack folder: a manifest with a matching title id, and a romfs dir. */
    fun validate(dir: File): Validation {
        if (!dir.isDirectory) return Validation(false, "not_a_folder")
        val m = readManifest(dir) ?: return Validation(false, "no_manifest")
        val id = m.optString("title_id")
        if (!id.matches(Regex("[0-9A-Fa-f]{16}"))) return Validation(false, "bad_title_id")
        if (!File(dir, ROMFS).isDirectory) return Validation(false, "no_romfs")
        return Validation(true, titleId = id.uppercase(), name = m.optString("name"))
    }

    data class Result(
        val ok: Boolean,
        val failure: String? = null,
        val files: Int = 0,
        val bytes: Long = 0,
        val folder: String = "",
    ) {
        companion object {
            fun ok(folder: String, files: Int = 0, bytes: Long = 0) =
                Result(true, null, files, bytes, folder)
            fun fail(why: String) = Result(false, why)
        }
    }

    data class Progress(val files: Int, val totalFiles: Int, val bytes: Long, val totalBytes: Long) {
        val fraction: Float get() = if (totalBytes > 0) (bytes.toDouble() / totalBytes).coerceIn(0.0, 1.0).toFloat() else 0f
    }

    data class Imported(
        val path: String,
        val titleId: String,
        val name: String,
    )
}
