/*
 * Builds the game library by scanning pack folders on removable volumes and internal storage, then
 * merging them with workspaces and carried-in packs into GameEntry lists. It also keeps three
 * pieces of memory: the pack location and source archive for each title, and the packs that were
 * carried in. These live in maps filled from PrefsStore at construction and written back as JSON
 * after every change, with the changing methods synchronized on this instance. Each scan records
 * where packs sit, so later calls to usageItems and unreachablePacks can tell a pack on an
 * unmounted volume from one that was deleted.
 */
package com.nx.android.data.library

import android.content.Context
import android.util.Log
import com.nx.android.core.storage.AppPaths
import com.nx.android.data.PrefsStore
import com.nx.android.data.StorageVolumes
import com.nx.android.domain.GameCleanup
import com.nx.android.domain.GameEntry
import com.nx.android.domain.LibraryLogic
import com.nx.android.domain.PortablePack
import com.nx.android.domain.Ported
import com.nx.android.domain.StorageUsage
import com.nx.android.domain.library.GameLibraryRepository
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import org.json.JSONObject

/**
 * Being a singleton, one set of in-memory maps is shared by every caller, and the instance lock
 * guards it.
 */
@Singleton
class GameLibraryRepositoryImpl @Inject constructor(
    private val prefs: PrefsStore,
    private val paths: AppPaths,
    @ApplicationContext private val context: Context,
) : GameLibraryRepository {

    // title id to where the pack sits, so a pack on a removed drive can still
    // be pointed at. remembered as it is scanned
    private var packPaths = HashMap<String, String>()

    // title id to the archive it was made from, so we still know it after the
    // pack is gone
    private var sources = HashMap<String, String>()

    // packs that were only carried here, keyed by the pack folder's absolute path
    private var imported = LinkedHashMap<String, PortablePack.Imported>()

    /**
     * Replaces the empty maps from the field initializers with the stored ones before any method
     * can run.
     */
    init {
        loadMemories()
    }

    @Synchronized
    override fun scan(): List<GameEntry> {
        val t0 = System.currentTimeMillis()
        // title id to whichever pack won
        val packs = HashMap<String, Ported>()
        // Holds the Boolean half of preferPack's result for each title and feeds it into the next
        // comparison; a title not seen yet counts as false.
        val auto = HashMap<String, Boolean>()

        // removable drives first, internal storage last
        for ((_, dir) in StorageVolumes.removablePortsDirs(context)) {
            for ((title, pack) in LibraryFileScanner.outIndex(dir, paths.runtimes)) {
                // Removable packs are passed with false; internal ones follow with true, so each
                // internal pack is compared against whichever removable pack already won.
                val cur = LibraryLogic.preferPack(packs[title], auto[title] == true, pack, false)
                packs[title] = cur.first
                auto[title] = cur.second
            }
        }
        for ((title, pack) in LibraryFileScanner.outIndex(paths.ports, paths.runtimes)) {
            val cur = LibraryLogic.preferPack(packs[title], auto[title] == true, pack, true)
            packs[title] = cur.first
            auto[title] = cur.second
        }

        // Workspaces are indexed separately and joined to packs by merge, together with the
        // remembered sources and the imported entries.
        val work = LibraryFileScanner.workIndex(paths.work)
        val entries = LibraryLogic.merge(packs, work, sources, importedEntries())

        // remember where each one lives so it can still be found when its
        // volume is not mounted
        for ((title, p) in packs) packPaths[title] = p.pack.absolutePath
        savePackPaths()

        val ms = System.currentTimeMillis() - t0
        Log.i(
            "nx2a",
            "library scan: ${ms} ms, ${packs.size} packs on ${portsDirs().size} volumes, ${entries.size} games",
        )
        return entries
    }

    // packs carried in, shaped like their own library entries
    private fun importedEntries(): List<GameEntry> = imported.values.map { imp ->
        val pack = File(imp.path)
        // An imported folder that no longer reads as a pack still gets an entry, with pack null
        // and the title id saved at import.
        val ported = LibraryFileScanner.portFromPack(pack, paths.runtimes)
        if (ported != null) GameEntry(titleId = ported.titleId, pack = ported, work = null, sourcePath = null, imported = imp)
        else GameEntry(titleId = imp.titleId, pack = null, work = null, sourcePath = null, imported = imp)
    }

    /**
     * Internal storage comes first, then each removable volume's ports folder.
     */
    override fun portsDirs(): List<File> =
        listOf(paths.ports) + StorageVolumes.removablePortsDirs(context).map { it.second }

    @Synchronized
    override fun usageItems(games: List<GameEntry>): List<StorageUsage.Item> {
        // Each game becomes one item whose parts are its workspace and packs; the known sets
        // gather every claimed path so the leftovers can be found below.
        val out = ArrayList<StorageUsage.Item>()
        val knownPacks = HashSet<String>()
        val knownWork = HashSet<String>()
        for (g in games) {
            val parts = ArrayList<StorageUsage.Part>()
            g.work?.let {
                parts += StorageUsage.Part(StorageUsage.Role.WORKSPACE, it.absolutePath)
                knownWork += it.absolutePath
            }
            // With no workspace on the entry, falls back to the folder GameCleanup derives from
            // the title id under the work root.
            if (g.work == null) {
                GameCleanup.workspaceOf(g.titleId, workRoot())?.let {
                    parts += StorageUsage.Part(StorageUsage.Role.WORKSPACE, it.absolutePath)
                    knownWork += it.absolutePath
                }
            }
            for (pack in packsOf(g)) {
                parts += StorageUsage.Part(StorageUsage.Role.PACK, pack.absolutePath)
                knownPacks += pack.absolutePath
            }
            // packs we keep a record for but cannot reach right now
            for (pack in unreachablePacks(g)) {
                parts += StorageUsage.Part(
                    StorageUsage.Role.PACK, pack.absolutePath, state = StorageUsage.State.UNKNOWN,
                )
            }
            // An imported pack lives outside the library folders, so its size is marked unknown.
            if (g.isImported) {
                g.imported?.let {
                    parts += StorageUsage.Part(
                        StorageUsage.Role.OUTSIDE, it.path, state = StorageUsage.State.UNKNOWN,
                    )
                }
            }
            out += StorageUsage.Item(
                id = g.key,
                name = g.label,
                icon = g.pack?.icon?.absolutePath.orEmpty(),
                parts = parts.toList(),
            )
        }

        // nothing names these, so they are folded into one row
        val orphans = ArrayList<StorageUsage.Part>()
        // Any top-level directory in a ports folder not returned by a game's packsOf counts as an
        // orphan, including directories that do not end in "-data".
        for (dir in portsDirs()) {
            for (f in dir.listFiles().orEmpty()) {
                if (f.isDirectory && f.absolutePath !in knownPacks) {
                    orphans += StorageUsage.Part(StorageUsage.Role.PACK, f.absolutePath)
                }
            }
        }
        for (f in workRoot().listFiles().orEmpty()) {
            if (f.isDirectory && f.absolutePath !in knownWork) {
                orphans += StorageUsage.Part(StorageUsage.Role.WORKSPACE, f.absolutePath)
            }
        }
        if (orphans.isNotEmpty()) {
            // The orphan row is added only when something was found, with the fixed id "orphan"
            // and an empty name.
            out += StorageUsage.Item(id = "orphan", name = "", parts = orphans.toList())
        }
        return out
    }

    override fun internalPortsDir(): File = paths.ports

    override fun workRoot(): File = paths.work

    /**
     * Null when GameCleanup names no folder or the folder does not exist.
     */
    override fun existingWorkspace(titleId: String): File? =
        GameCleanup.workspaceOf(titleId, paths.work)?.takeIf { it.exists() }

    /**
     * The title id is lowercased for the folder name, so "0100ABC" maps to runtimes/0100abc.
     */
    override fun runtimeDir(titleId: String): File =
        File(paths.runtimes, titleId.lowercase())

    override fun partialPacks(): List<File> =
        portsDirs().flatMap { LibraryFileScanner.partials(it) }

    override fun workFolderIn(from: Long, to: Long): String? =
        LibraryFileScanner.workFolderIn(paths.work, from, to)

    override fun portFromPack(pack: File): Ported? =
        LibraryFileScanner.portFromPack(pack, paths.runtimes)

    override fun packDirOf(entry: GameEntry): File? = entry.pack?.pack?.parentFile

    /**
     * Picks the first game whose recorded source equals the file's absolute path, and returns its
     * pack's parent folder.
     */
    override fun packDirOf(source: File, games: List<GameEntry>): File? =
        games.firstOrNull { it.sourcePath == source.absolutePath }?.pack?.pack?.parentFile

    /**
     * Reads the disk on every call and matches manifest title ids ignoring case, so one title can
     * yield several packs across volumes; imported entries yield none.
     */
    override fun packsOf(entry: GameEntry): List<File> {
        if (entry.isImported) return emptyList()
        val out = ArrayList<File>()
        for (dir in portsDirs()) {
            for (f in dir.listFiles().orEmpty()) {
                if (!f.isDirectory || !f.name.endsWith("-data")) continue
                val tid = LibraryFileScanner.manifestTitleId(f) ?: continue
                if (tid.equals(entry.titleId, ignoreCase = true)) out += f
            }
        }
        return out
    }

    @Synchronized
    override fun unreachablePacks(entry: GameEntry): List<File> {
        if (entry.isImported) return emptyList()
        // For example, a recorded path on a removed SD card does not exist and its volume root is
        // not a directory, so it is returned; if the card is mounted but the pack is gone, the
        // list is empty.
        val path = packPaths[entry.titleId] ?: return emptyList()
        val pack = File(path)
        if (pack.exists()) return emptyList()
        // only a pack that is absent because its volume is gone is unknown;
        // one missing from a mounted volume counts as freed
        val root = LibraryFileScanner.volumeRootOf(pack) ?: return emptyList()
        if (root.isDirectory) return emptyList()
        return listOf(pack)
    }

    @Synchronized
    override fun rememberPackPath(titleId: String, path: String) {
        packPaths[titleId] = path
        savePackPaths()
    }

    @Synchronized
    override fun rememberSource(titleId: String, source: String) {
        sources[titleId] = source
        saveSources()
    }

    @Synchronized
    override fun noteDone(source: String, pack: String): String? {
        // Empty arguments record nothing and return null, and so does a pack folder that cannot be
        // read.
        if (source.isEmpty() || pack.isEmpty()) return null
        val ported = LibraryFileScanner.portFromPack(File(pack)) ?: return null
        // The title id is uppercased before it is used as the key in both maps.
        val tid = ported.titleId.uppercase()
        sources[tid] = source
        packPaths[tid] = ported.pack.absolutePath
        saveSources()
        savePackPaths()
        // leave only the new pack behind, removing older versions of it
        for (line in OlderPackCleanup.removeOlderPacks(ported.pack, portsDirs())) Log.i("nx2a", line)
        return tid
    }

    @Synchronized
    override fun forget(titleId: String) {
        // Drops both records for the title; imported packs are untouched.
        sources.remove(titleId)
        packPaths.remove(titleId)
        saveSources()
        savePackPaths()
    }

    @Synchronized
    override fun registerImported(dir: File, validation: PortablePack.Validation): PortablePack.Imported? {
        val path = dir.absolutePath
        // A folder already registered returns null and its env is not placed again.
        if (path in imported) return null
        val added = PortablePack.Imported(
            path = path,
            titleId = validation.titleId,
            name = validation.name,
        )
        imported[path] = added
        // The record is saved before placeEnv runs, so it is kept even if placing the env fails.
        saveImported()

        PortablePackFiles.placeEnv(dir)
        return added
    }

    @Synchronized
    override fun forgetImported(path: String) {
        // Prefs are written only when the path was actually registered.
        if (imported.remove(path) != null) saveImported()
    }

    @Synchronized
    override fun importedPacks(): List<PortablePack.Imported> = imported.values.toList()

    override fun exportPack(
        entry: GameEntry,
        targetDir: File,
        onProgress: (PortablePack.Progress) -> Unit,
    ): PortablePack.Result {
        // without a pack there is nothing to export
        val p = entry.pack ?: return PortablePack.Result.fail("no_pack")
        return PortablePackFiles.export(
            pack = p.pack,
            romfsAt = p.romfsAt,
            targetDir = targetDir,
            name = entry.label,
            onProgress = onProgress,
        )
    }

    // persisted

    private fun loadMemories() {
        packPaths = readMap(PrefsStore.LIB_PACKS)
        sources = readMap(PrefsStore.LIB_SOURCES)
        imported = readImported()

        // move pack paths and sources out of the older combined "lib.ports" record
        if (!prefs.bool(PrefsStore.LIB_MEMORIES_MIGRATED)) {
            try {
                val old = prefs.json(PrefsStore.LIB_PORTS)
                val keys = old.keys()
                while (keys.hasNext()) {
                    val src = keys.next()
                    val entry = old.get(src)
                    // A value can be an object with title and path, or a bare path string; a bare
                    // string has no title and is skipped.
                    val title = (entry as? JSONObject)?.optString("title") ?: ""
                    val path = (entry as? JSONObject)?.optString("path") ?: (entry as? String) ?: ""
                    if (title.isEmpty()) continue
                    // Stored values win: {"a.xci": {"title": "T", "path": "/p"}} sets packPaths[T]
                    // = "/p" and sources[T] = "a.xci" only where T has no value yet.
                    if (path.isNotEmpty() && packPaths[title] == null) packPaths[title] = path
                    if (sources[title] == null) sources[title] = src
                }
            } catch (_: Exception) {
            }
            prefs.put(PrefsStore.LIB_MEMORIES_MIGRATED, true)
        }
        // Both maps are written back on every start, whether or not a migration ran.
        saveSources()
        savePackPaths()
    }

    /**
     * Empty values are dropped, and any read error gives an empty map instead of failing
     * construction.
     */
    private fun readMap(key: String): HashMap<String, String> = try {
        val out = HashMap<String, String>()
        val o = prefs.json(key)
        val keys = o.keys()
        while (keys.hasNext()) {
            val k = keys.next()
            val v = o.optString(k)
            if (v.isNotEmpty()) out[k] = v
        }
        out
    } catch (_: Exception) {
        HashMap()
    }

    private fun savePackPaths() = saveMap(PrefsStore.LIB_PACKS, packPaths)
    private fun saveSources() = saveMap(PrefsStore.LIB_SOURCES, sources)
    /**
     * Builds a fresh object from the whole map and stores it in place of the previous one.
     */
    private fun saveMap(key: String, map: Map<String, String>) {
        val o = JSONObject()
        for ((k, v) in map) o.put(k, v)
        prefs.putJson(key, o)
    }

    private fun readImported(): LinkedHashMap<String, PortablePack.Imported> {
        val out = LinkedHashMap<String, PortablePack.Imported>()
        try {
            val o = prefs.json(PrefsStore.LIB_IMPORTED)
            val keys = o.keys()
            while (keys.hasNext()) {
                val path = keys.next()
                // Skips values that are not objects and entries without a title id; the rest keep
                // the order they were read in.
                val v = o.optJSONObject(path) ?: continue
                val tid = v.optString("title_id")
                if (tid.isEmpty()) continue
                out[path] = PortablePack.Imported(path, tid, v.optString("name"))
            }
        } catch (_: Exception) {
        }
        return out
    }

    /**
     * Keyed by folder path, each value holds title_id and name, the same shape readImported
     * expects.
     */
    private fun saveImported() {
        val o = JSONObject()
        for ((path, imp) in imported) {
            o.put(path, JSONObject().put("title_id", imp.titleId).put("name", imp.name))
        }
        prefs.putJson(PrefsStore.LIB_IMPORTED, o)
    }
}
