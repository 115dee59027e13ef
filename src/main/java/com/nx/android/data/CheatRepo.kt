package com.nx.android.data

import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.zip.ZipFile
import org.json.JSONObject

internal object CheatRepo {

    const val CDN =
        "https://cdn.jsdelivr.net/gh/HamletDuFromage/switch-cheats-db@master/cheats"

    fun url(titleId: String): String = "$CDN/${titleId.uppercase(Locale.ROOT)}.json"

    /** The same file at every edge, in the order they are tried. */
    fun urls(titleId: String): List<String> = EDGES.map { edge ->
        "https://$edge/gh/HamletDuFromage/switch-cheats-db@master/cheats/${titleId.uppercase(Locale.ROOT)}.json"
    }

    fun dir(filesDir: File, titleId: String): File = File(File(filesDir, "cheats"), titleId)

    fun root(filesDir: File): File = File(filesDir, "cheats")

    fun file(dir: File, build: String): File = File(dir, "${build.uppercase(Locale.ROOT)}.txt")

    fun creditFile(dir: File, build: String): File =
        File(dir, "${build.uppercase(Locale.ROOT)}.credit")

    fun clearToggles(dir: File, build: String): Boolean =
        File(dir, "${build.uppercase(Locale.ROOT)}.enabled").let { it.isFile && it.delete() }

    /** The build id named in a comment line of the pack's fixups table, or null. */
    fun buildIdOf(pack: File): String? {
        val fixups = File(pack, "mods/main.fixups.tsv")
        if (!fixups.isFile) return null
        val line = runCatching {
            fixups.bufferedReader(Charsets.UTF_8).use { reader ->
                reader.lineSequence().firstOrNull { it.trimStart().startsWith("#") && it.contains("BUILD_ID") }
            }
        }.getOrNull() ?: return null
        val last = Regex("\\s+").split(line.trim()).lastOrNull() ?: return null
        // At least 16 hex digits; the first 16 are the id.
        val hex = last.takeIf { id ->
            id.length >= 16 && id.all { it.isDigit() || it in 'a'..'f' || it in 'A'..'F' }
        }
        return hex?.take(16)?.uppercase(Locale.ROOT)
    }

    private val TITLE_ID = Regex("[0-9A-Fa-f]{16}")
    private val BUILD_ID = Regex("[0-9A-Fa-f]{16}")

    @Throws(IOException::class)
    fun importZip(zip: File, filesDir: File): Import {
        if (!zip.isFile) throw IOException("the file is not there")

        // The two stages are glued together by name, robust to the order of entries.
        val pending = linkedMapOf<String, String>()
        val credits = linkedMapOf<String, String>()
        var files = 0
        var skipped = 0
        var unknown = 0
        ZipFile(zip).use { archive ->
            val entries = archive.entries()
            while (entries.hasMoreElements()) {
                val entry = entries.nextElement()
                if (entry.isDirectory) continue
                val path = entry.name
                if (path.startsWith("/") || path.split('/').contains("..")) continue

                val leaf = path.substringAfterLast('/')
                if (leaf.endsWith(".credit")) {
                    val build = leaf.removeSuffix(".credit")
                    val titleId = titleIdOf(path) ?: continue
                    if (!BUILD_ID.matches(build)) continue
                    val note = archive.getInputStream(entry).use { stream ->
                        stream.readBytes().toString(Charsets.UTF_8)
                    }.trim()
                    if (note.isNotEmpty()) credits["$titleId/${build.uppercase(Locale.ROOT)}"] = note
                    continue
                }
                if (!leaf.endsWith(".txt")) continue
                val build = leaf.removeSuffix(".txt")
                if (!BUILD_ID.matches(build)) continue
                val titleId = titleIdOf(path)
                if (titleId == null) { unknown++; continue }
                val text = archive.getInputStream(entry).use { stream ->
                    stream.readBytes().toString(Charsets.UTF_8)
                }
                val kept = fileEntries(text).filter { !isResolution(it.name) }
                if (kept.isEmpty()) { skipped++; continue }
                pending["$titleId/${build.uppercase(Locale.ROOT)}"] =
                    kept.joinToString("") { it.text }
            }
        }

        val perGame = linkedMapOf<String, Int>()
        for ((key, text) in pending) {
            val (titleId, build) = key.split('/')
            val dir = dir(filesDir, titleId)
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("the folder could not be made")
            file(dir, build).writeText(text, Charsets.UTF_8)
            // The credit note is optional; failing to write it does not fail the import.
            credits[key]?.let { runCatching { creditFile(dir, build).writeText(it, Charsets.UTF_8) } }
            perGame[titleId] = (perGame[titleId] ?: 0) + 1
            files++
        }
        return Import(games = perGame, files = files, skipped = skipped, unknown = unknown)
    }

    data class Import(
        val games: Map<String, Int>,
        val files: Int,
        val skipped: Int,
        val unknown: Int,
    ) { val gameCount: Int get() = games.size }

    internal fun titleIdOf(path: String): String? {
        val parts = path.split('/')
        for (i in parts.indices.reversed().drop(1)) {
            if (TITLE_ID.matches(parts[i])) return parts[i].uppercase(Locale.ROOT)
        }
        return null
    }

    fun entriesOf(json: String, build: String): List<Entry>? {
        val root = runCatching { OrderedJson.parse(json) }.getOrNull() as Map<*, *>? ?: return null
        val wanted = build.trim().uppercase(Locale.ROOT)
        // The attribution block is never taken for a build.
        val entry = root.entries.firstOrNull { (key, _) ->
            val upper = (key as String).uppercase(Locale.ROOT)
            upper == wanted && upper != "ATTRIBUTION"
        } ?: return null
        // Only a value that is an object of sheets reads as entries; a sheet that is
        // not text, or is empty, is skipped.
        val sheets = entry.value as? Map<*, *> ?: return null
        return sheets.mapNotNull { (name, body) ->
            val text = body as? String ?: return@mapNotNull null
            if (text.isEmpty()) return@mapNotNull null
            Entry(name = name.toString(), text = if (text.endsWith("\n")) text else text + "\n")
        }
    }

    /**
     * Splits a cheat file into entries, one per header line. Each entry's text runs
     * from its header up to the next header or the end of the file.
     */
    fun fileEntries(text: String): List<Entry> {
        val entries = mutableListOf<Entry>()
        var name: String? = null
        var start = 0
        var offset = 0
        for (line in text.split("\n")) {
            val header = headerOf(line)
            if (header != null) {
                name?.let { entries.add(Entry(name = it, text = text.substring(start, offset))) }
                name = header
                start = offset
            }
            offset += line.length + 1
        }
        name?.let { entries.add(Entry(name = it, text = text.substring(start))) }
        return entries
    }

    private val RESOLUTION = Regex("""\b\d{3,4}\s*p\b|downscale|upscale|resolution""",
        RegexOption.IGNORE_CASE)

    /** Tells resolution patches apart by their name alone. */
    fun isResolution(name: String): Boolean = RESOLUTION.containsMatchIn(name)

    fun credit(json: String): String {
        val root = runCatching { OrderedJson.parse(json) }.getOrNull() as Map<*, *>? ?: return ""
        val attribution = root["attribution"] as? Map<*, *> ?: return ""
        // Only the first line of each attribution is kept.
        return attribution.values.filterIsInstance<String>().map { raw ->
            raw.trim().lines().firstOrNull()?.trim().orEmpty()
        }.filter { it.isNotEmpty() }.joinToString(" · ")
    }

    fun download(titleId: String, build: String, dir: File): Result<File> =
        downloadFrom(sources, titleId, build, dir)

    internal fun downloadFrom(sources: List<Source>, titleId: String, build: String, dir: File): Result<File> =
        runCatching {
            val fetched = fetchFile(sources, titleId, build)
            if (!dir.isDirectory && !dir.mkdirs()) throw IOException("the folder could not be made")
            val dest = file(dir, build)
            // Never take the original out of service while half a file is in hand.
            val partial = File(dest.path + ".part")
            partial.writeText(fetched.text, Charsets.UTF_8)
            if (dest.exists() && !dest.delete()) throw IOException("the old file could not be replaced")
            if (!partial.renameTo(dest)) throw IOException("the file could not be put in place")
            // The credit is written after the file is in place; failing to write it
            // does not fail the download.
            runCatching { creditFile(dir, build).writeText(fetched.credit, Charsets.UTF_8) }
            dest
        }

    data class CheatFile(val text: String, val credit: String, val source: String)

    private val sources = listOf(DbSource, MyNxSource)

    internal fun fetchFile(sources: List<Source>, titleId: String, build: String): CheatFile {
        var offline: IOException? = null
        var allResolution = false
        for (source in sources) {
            val raw = try {
                source.fileOf(titleId, build)
            } catch (exc: NoSuchBuild) { null }       // not here; another library may have it
              catch (exc: IOException) { offline = exc; null }
            if (raw == null) continue
            // Resolution patches are dropped by name; a file with nothing else left is passed over.
            val kept = raw.entries.filterNot { isResolution(it.name) }
            if (kept.isEmpty()) { allResolution = true; continue }
            val label = listOf(source.label, raw.credit).filter { it.isNotEmpty() }.joinToString(" · ")
            return CheatFile(text = kept.joinToString("") { it.text }, credit = label, source = source.label)
        }
        if (allResolution) throw NothingUsable("the library's file for this build is all resolution patches")
        throw offline ?: NoSuchBuild("no source has a file for this build")
    }

    interface Source {
        val label: String
        /** null when this library has no file for the build; a failed request throws. */
        @Throws(IOException::class)
        fun fileOf(titleId: String, build: String): RawFile?
    }

    data class RawFile(val entries: List<Entry>, val credit: String)

    private object DbSource : Source {
        override val label = "switch-cheats-db"
        override fun fileOf(titleId: String, build: String): RawFile? {
            val json = fetch(urls(titleId))
            return entriesOf(json, build)?.let { RawFile(it, credit(json)) }
        }
    }

    private object MyNxSource : Source {
        override val label = "MyNXCheats"
        @Throws(IOException::class)
        override fun fileOf(titleId: String, build: String): RawFile? {
            val path = mynxPath(titleId, build) ?: return null
            return RawFile(fileEntries(fetchMynx(path)), credit = "")
        }
    }

    @Volatile private var mynxTree: List<String>? = null

    @Throws(IOException::class)
    private fun mynxPath(titleId: String, build: String): String? {
        val tree = mynxTree ?: mynxTreeOf().also { mynxTree = it }
        return mynxFilePath(tree, titleId, build)
    }

    /** The first tree path ending in the title's cheats file for this build, ignoring case. */
    internal fun mynxFilePath(tree: List<String>, titleId: String, build: String): String? {
        val suffix = "/$titleId/cheats/${build.uppercase(Locale.ROOT)}.txt"
        return tree.firstOrNull { it.endsWith(suffix, ignoreCase = true) }
    }

    private const val MYNX_OWNER = "Arch9SK7"
    private const val MYNX_REPO = "MyNXCheats"
    private const val MYNX_REF = "master"

    private const val MYNX_TREE =
        "https://data.jsdelivr.com/v1/packages/gh/$MYNX_OWNER/$MYNX_REPO@$MYNX_REF" +
        "?structure=flat"

    @Throws(IOException::class)
    private fun mynxTreeOf(): List<String> {
        val json = try { body(MYNX_TREE) }
                   catch (exc: NoSuchBuild) { throw IOException("the file tree of the library is not there") }
        // A tree that cannot be read fails this call, so no empty tree is kept.
        val files = runCatching { JSONObject(json).optJSONArray("files") }.getOrNull()
            ?: throw IOException("the file tree of the library could not be read")
        return (0 until files.length()).mapNotNull { files.optJSONObject(it)?.optString("name") }
            .filter { it.endsWith(".txt", ignoreCase = true) }
    }

    private fun fetchMynx(path: String): String {
        var offline: IOException = IOException("the library did not answer")
        for (edge in EDGES) {
            val url = "https://" + edge + "/gh/$MYNX_OWNER/$MYNX_REPO@$MYNX_REF" + encodePath(path)
            try { return body(url) } catch (exc: IOException) { offline = exc }
        }
        throw offline
    }

    /** Encodes a path segment by segment so the separators survive. */
    internal fun encodePath(path: String): String = path.split('/').joinToString("/") { segment ->
        segment.replace(" ", "%20")
            .replace("[", "%5B").replace("]", "%5D")
            .replace("#", "%23").replace("?", "%3F").replace("&", "%26")
    }

    private val EDGES = listOf("cdn.jsdelivr.net", "fastly.jsdelivr.net", "gcore.jsdelivr.net")

    private fun fetch(urls: List<String>): String {
        var offline: IOException = IOException("the library did not answer")
        for (url in urls) {
            try { return body(url) }
            catch (exc: NoSuchBuild) { throw exc }   // a 404 at one edge answers for the others
            catch (exc: IOException) { offline = exc }
        }
        throw offline
    }

    class NoSuchBuild(message: String) : Exception(message)

    /** Thrown when every entry of a file is a resolution patch. */
    class NothingUsable(message: String) : Exception(message)

    /** The body of a GET as text; a 404 is reported as [NoSuchBuild]. */
    private fun body(url: String): String {
        val conn = URL(ServerBase.url(url)).openConnection() as HttpURLConnection
        conn.connectTimeout = 15_000
        conn.readTimeout = 30_000
        conn.setRequestProperty("User-Agent", "nx2android")
        try {
            when (val code = conn.responseCode) {
                200 -> {}
                404 -> throw NoSuchBuild("the library has no file of this game")
                else -> throw IOException("HTTP $code")
            }
            return conn.inputStream.bufferedReader(Charsets.UTF_8).readText()
        } finally {
            conn.disconnect()
        }
    }

    data class Entry(val name: String, val text: String)

    /**
     * The name of a header line, `[name]` or `{name}`, or null. The opener has to be
     * the first non blank thing on the line and the name must not be empty.
     */
    private fun headerOf(line: String): String? {
        val text = line.trimStart()
        if (text.length < 3) return null
        val open = text[0]
        if (open != '[' && open != '{') return null
        val close = if (open == '[') ']' else '}'
        val end = text.indexOf(close, 1)
        if (end < 2) return null
        return text.substring(1, end)
    }

}
