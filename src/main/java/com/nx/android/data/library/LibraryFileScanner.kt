package com.nx.android.data.library

import com.nx.android.domain.GameIdentity
import com.nx.android.domain.LibraryLogic
import com.nx.android.domain.Ported
import com.nx.android.domain.RuntimeBuildMarker
import org.json.JSONObject
import java.io.File

/**
 * File-only index functions over the ports, work and out directories.
 */
object LibraryFileScanner {
    /** *.partial folders in the ports directory, sorted by name. */
    fun partials(portsDir: File): List<File> =
        portsDir.listFiles().orEmpty()
            .filter { it.isDirectory && it.name.endsWith(".partial") }
            .sortedBy { it.name }

    /** title id -> work folder (empty when the work root is absent). */
    fun workIndex(workRoot: File): Map<String, File> {
        if (!workRoot.isDirectory) return emptyMap()
        val map = HashMap<String, File>()
        for (dir in workRoot.listFiles().orEmpty()) {
            if (!dir.isDirectory) continue
            // When two folders share a title id, the one listed last wins, and listFiles gives no
            // fixed order.
            GameIdentity.titleIdInWork(dir.name)?.let { map[it] = dir }
        }
        return map
    }

    /**
     * Title id of the work folder modified inside [from, to]; only
     * returned when exactly one work folder matches, otherwise null.
     */
    fun workFolderIn(workRoot: File, from: Long, to: Long): String? {
        // Only folders whose names yield a title id count, and both ends of the time range are
        // inclusive.
        val matches = workRoot.listFiles().orEmpty()
            .filter { it.isDirectory && GameIdentity.titleIdInWork(it.name) != null }
            .filter { it.lastModified() in from..to }
        // No match or several matches give null, so an ambiguous window never picks a folder.
        return if (matches.size == 1) {
            GameIdentity.titleIdInWork(matches[0].name)
        } else {
            null
        }
    }

    /**
     * Upper-case title id -> preferred Ported among the out/ *-data packs;
     * when two packs carry the same title id LibraryLogic.preferPack picks one.
     */
    fun outIndex(outDir: File, runtimes: File? = null): Map<String, Ported> {
        if (!outDir.isDirectory) return emptyMap()
        val map = HashMap<String, Ported>()
        for (pack in outDir.listFiles().orEmpty()) {
            if (!pack.isDirectory || !pack.name.endsWith("-data")) continue
            val found = portFromPack(pack, runtimes) ?: continue
            // Keys are upper-cased, so ids differing only in case compete for one entry; existing
            // is null for the first pack.
            val existing = map[found.titleId.uppercase()]
            map[found.titleId.uppercase()] =
                LibraryLogic.preferPack(existing, true, found, true).first
        }
        return map
    }

    fun portFromPack(pack: File, runtimes: File? = null): Ported? {
        val manifest = try {
            JSONObject(File(pack, "nx2a-data.json").readText())
        } catch (e: Exception) {
            return null
        }
        val tid = manifest.optString("title_id")
        // Exactly 16 hex digits in either case; a missing or empty title_id also drops the pack.
        if (!tid.matches(Regex("[0-9A-Fa-f]{16}"))) return null
        // This default applies only when the manifest has no "host" key.
        val hostPath = manifest.optString("host", "host/libdmplay.so")
        val host = File(pack, hostPath)
        // Refuse host paths escaping the pack directory.
        if (!host.canonicalFile.toPath().startsWith(pack.canonicalFile.toPath())) {
            return null
        }
        val hostFromManifest = manifest.has("host")
        // The runtime build marker is only read when the manifest names no host.
        val marker = if (hostFromManifest) null else runtimes?.let { rt ->
            readMarker(File(rt, tid.lowercase()))
        }
        // Absent lan and no_lsfg stay null, so an unset value differs from false.
        return Ported(
            pack = pack,
            host = host,
            icon = File(pack, "icon.png").takeIf { it.isFile },
            titleId = tid,
            name = manifest.optString("name"),
            status = manifest.optString("status"),
            playerApiRevision = (manifest.opt("player_api_revision") as? Int)
                ?.takeIf { it > 0 } ?: 0,
            display = manifest.optString("display"),
            romfsAt = manifest.optString("romfs_at"),
            graphics = manifest.optString("graphics"),
            lan = if (manifest.has("lan")) manifest.getBoolean("lan") else null,
            noLsfg = if (manifest.has("no_lsfg")) {
                manifest.optBoolean("no_lsfg")
            } else {
                null
            },
            profileH = manifest.optString("profile_h"),
            hostDeclared = hostFromManifest,
            marker = marker,
        )
    }

    /**
     * A missing or unparsable build.json gives null.
     */
    fun readMarker(dir: File): RuntimeBuildMarker? = try {
        val j = JSONObject(File(dir, "build.json").readText())
        RuntimeBuildMarker(
            j.optInt("player_api_revision", 0),
            j.optString("profile_h"),
            if (j.has("no_lsfg")) j.optBoolean("no_lsfg") else null,
        )
    } catch (e: Exception) {
        null
    }

    /** Title id recorded inside a pack's manifest, whatever its validity. */
    fun manifestTitleId(pack: File): String? = try {
        // An empty title_id counts as none; unlike portFromPack, the format is not checked.
        JSONObject(File(pack, "nx2a-data.json").readText())
            .optString("title_id").takeIf { it.isNotEmpty() }
    } catch (e: Exception) {
        null
    }

    /** The /storage/<volume> root holding [path], or null outside /storage/. */
    fun volumeRootOf(path: File): File? {
        val abs = path.absolutePath
        if (!abs.startsWith("/storage/")) return null
        // For example, "/storage/emulated/0/a" gives "/storage/emulated"; "/storage/" alone has no
        // volume.
        val vol = abs.removePrefix("/storage/").substringBefore('/')
        if (vol.isEmpty()) return null
        return File("/storage/$vol")
    }
}
