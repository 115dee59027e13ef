package com.nx.android.data.drivers

import android.content.Context
import com.nx.android.domain.drivers.Driver
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.json.JSONObject

// The user's Vulkan drivers: where they live on disk, what one is, how to install and remove one.
// A driver is a folder under `filesDir/drivers/<id>/` holding its library and a `meta.json` naming it; a bare
// `.so` gets a `meta.json` written for it. Listing reads each folder rather than caching a list.
object Drivers {

    /** Where the bundled Turnip lives inside the APK and what it is called on screen. */
    const val SHIPPED_ASSET = "drivers/Turnip_Gen8_V39.zip"
    const val SHIPPED_NAME = "Turnip Gen8 V39"

    private const val META = "meta.json"

    // Marks the folder of the bundled driver.
    private const val SHIPPED_MARK = ".shipped"

    /** Why an archive was refused. */
    enum class Refusal { NO_DRIVER, NO_LIBRARY, NOT_A_DRIVER }
    class Refused(val refusal: Refusal) : IOException(refusal.name)

    fun root(context: Context): File = File(context.filesDir, "drivers").apply { mkdirs() }

    // A driver's id is its folder name, derived from its name.
    fun idOf(name: String): String = name.trim().replace(Regex("[^A-Za-z0-9._-]+"), "_").replace(Regex("^\\.+"), "_")

    fun parseMeta(json: String): DriverMeta? {
        val obj = runCatching { JSONObject(json) }.getOrNull() ?: return null
        val name = obj.optString("name").trim()
        val library = obj.optString("libraryName").trim()
        if (name.isEmpty() || library.isEmpty()) return null
        // The library must be a bare file name so File(dir, library) stays inside the driver's
        // folder.
        if (library.contains('/') || library.contains('\\') || library == "." || library == "..") return null
        return DriverMeta(
            name = name,
            version = obj.optString("driverVersion").trim(),
            vendor = obj.optString("vendor").trim(),
            library = library,
        )
    }

    fun list(context: Context): List<Driver> =
        root(context).listFiles().orEmpty()
            .filter { it.isDirectory && !it.name.startsWith(".") }
            .mapNotNull(::read)
            .sortedBy { it.label.lowercase() }

    private fun read(dir: File): Driver? {
        // A missing or unreadable meta.json fails to parse, so that folder is left out of the
        // list.
        val meta = parseMeta(runCatching { File(dir, META).readText() }.getOrDefault("")) ?: return null
        val gpu = File(dir, meta.library)
        if (!gpu.isFile) return null
        val shipped = File(dir, SHIPPED_MARK).isFile
        return Driver(dir.name, meta.name, meta.version, meta.vendor, gpu, shipped)
    }

    // Entries are flattened to their leaf names, so an archive that wraps everything in one folder and one
    // that doesn't unpack to the same place; directories and dot-files are skipped.
    @Throws(IOException::class)
    fun unpack(archive: InputStream, stage: File): DriverMeta {
        stage.mkdirs()
        var meta: DriverMeta? = null
        ZipInputStream(archive).use { zip ->
            var entry = zip.nextEntry
            while (entry != null) {
                val leaf = entry.name.substringAfterLast('/')
                if (!entry.isDirectory && leaf.isNotEmpty() && leaf != "." && leaf != ".." && !leaf.startsWith(".")) {
                    // Entries with the same leaf name overwrite each other, so the last one in the
                    // archive wins, meta.json included.
                    val out = File(stage, leaf)
                    out.outputStream().use { zip.copyTo(it) }
                    if (leaf == META) meta = parseMeta(out.readText())
                }
                entry = zip.nextEntry
            }
        }
        if (meta == null) throw Refused(Refusal.NO_DRIVER)
        // The library is checked only after every entry is written, because meta.json may come
        // before the library in the archive.
        if (!File(stage, meta!!.library).isFile) throw Refused(Refusal.NO_LIBRARY)
        return meta!!
    }

    fun install(context: Context, archive: InputStream): Result<Driver> = runCatching {
        // The leading dot keeps list() from showing the half-unpacked stage as a driver.
        val stage = File(root(context), ".install")
        // The stage is cleared first so files left by an earlier failed install are not mixed into
        // this archive.
        stage.deleteRecursively()
        val meta = unpack(archive, stage)
        val id = idOf(meta.name)
        val dir = File(root(context), id)
        // Any driver with the same id is deleted first, so reinstalling a name replaces it and the
        // rename has a free target.
        dir.deleteRecursively()
        if (!stage.renameTo(dir)) {    // rename can fail, fall back to copying
            stage.copyRecursively(dir, overwrite = true)
            stage.deleteRecursively()
        }
        Driver(id, meta.name, meta.version, meta.vendor, File(dir, meta.library))
    }

    fun installShipped(context: Context): Result<Driver> = runCatching {
        // getOrThrow lets an install failure come back as this Result after the asset stream is
        // closed.
        context.assets.open(SHIPPED_ASSET).use { install(context, it).getOrThrow() }
    }

    fun shippedArchivePresent(context: Context): Boolean =
        runCatching { context.assets.open(SHIPPED_ASSET).use { } }.isSuccess

    fun ensureShipped(context: Context): Boolean {
        // A marked folder is the shipped driver and there is nothing to do.
        val shipped = root(context).listFiles().orEmpty()
            .filter { it.isDirectory }
            .any { File(it, SHIPPED_MARK).isFile }
        if (shipped) return true
        return installShipped(context).getOrNull()?.let {
            // The mark keeps the shipped driver from being removed.
            File(File(root(context), it.id), SHIPPED_MARK).writeText("")
            true
        } == true
    }

    /** Install from a picked file: an archive or a bare `.so`. */
    fun install(context: Context, file: File): Result<Driver> = when {
        file.name.lowercase().endsWith(".zip") ->
            runCatching { file.inputStream().use { install(context, it).getOrThrow() } }
        file.name.lowercase().endsWith(".so") -> installLibrary(context, file)
        else -> Result.failure(Refused(Refusal.NOT_A_DRIVER))
    }

    private fun installLibrary(context: Context, file: File): Result<Driver> = runCatching {
        // For example, "libvk.so" gives the stem and id "libvk".
        val stem = file.name.removeSuffix(".so")
        val dir = File(root(context), idOf(stem))
        dir.deleteRecursively()
        dir.mkdirs()
        file.copyTo(File(dir, file.name), overwrite = true)
        File(dir, META).writeText(JSONObject().put("schemaVersion", 1).put("name", stem)
            .put("libraryName", file.name).toString())
        Driver(dir.name, stem, "", "", File(dir, file.name))
    }

    /** Deletes an installed driver's folder; the shipped driver is never removed. */
    fun remove(context: Context, id: String): Boolean {
        val dir = File(root(context), id)
        if (!dir.isDirectory) return false
        // The mark is checked first, so a marked folder is never deleted.
        return !File(dir, SHIPPED_MARK).isFile && dir.deleteRecursively()
    }
}
