/*
 * Keeps build sessions on disk, one directory each under filesDir/nx2a/builds with a JSON record
 * and a text log, and mirrors them in a StateFlow sorted newest first. load reads every directory,
 * imports the old port history once as legacy sessions, and trims the list. create, update and
 * recoverLegacyInterrupted write the record first, then publish swaps the session into the flow,
 * and cleanup deletes directories beyond the active sessions plus the KEEP newest terminal ones
 * and rewrites the index. Every log reader goes through logFile, so only sessions present in the
 * flow with logAvailable set yield log content.
 */
package com.nx.android.data.porting

import android.content.Context
import com.nx.android.data.PrefsStore
import com.nx.android.domain.GameConfig
import com.nx.android.domain.GameConfigJson
import com.nx.android.domain.porting.BuildSession
import com.nx.android.domain.porting.PortHistoryRepository
import com.nx.android.domain.porting.PortPhase
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.File
import java.io.RandomAccessFile
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

@Singleton
class BuildSessionRepository @Inject constructor(
    @ApplicationContext context: Context,
    private val prefs: PrefsStore,
    private val legacy: PortHistoryRepository,
) {
    private val root = File(File(context.filesDir, "nx2a"), "builds")
    private val mutableSessions = MutableStateFlow<List<BuildSession>>(emptyList())
    val sessions: StateFlow<List<BuildSession>> = mutableSessions.asStateFlow()

    @Synchronized
    fun load(): List<BuildSession> {
        root.mkdirs()
        // A null listing gives an empty list, and directories whose record cannot be parsed are
        // skipped because readRecord returns null.
        val sessions = root.listFiles()?.filter { it.isDirectory }?.mapNotNull(::readRecord).orEmpty()
        // One-time import of the old port history as terminal legacy sessions
        val migrated = if (prefs.bool(MIGRATED)) sessions else {
            val ids = sessions.mapTo(HashSet()) { it.id }
            // The legacy id is built from startedAt, the list index and the game's hash in hex,
            // and ids already on disk are skipped so a repeat import does not write duplicates.
            val legacySessions = legacy.load().mapIndexedNotNull { index, entry ->
                val id = "legacy-${entry.startedAt}-$index-${entry.game.hashCode().toUInt().toString(16)}"
                if (id in ids) null else BuildSession(
                    id = id,
                    game = entry.game,
                    phase = runCatching { PortPhase.valueOf(entry.phase) }.getOrDefault(PortPhase.FAILED),
                    output = entry.out,
                    startedAt = entry.startedAt,
                    seconds = entry.seconds,
                    legacy = true,
                    logAvailable = false,
                ).also(::writeRecord)
            }
            (sessions + legacySessions).also { prefs.put(MIGRATED, true) }
        }
        val sorted = migrated.sortedWith(order)
        // Active sessions always stay, followed by at most KEEP terminal ones; for example, 3
        // active and 25 terminal sessions leave 23 in the list.
        mutableSessions.value = sorted.filterNot { it.terminal } + sorted.filter { it.terminal }.take(KEEP)
        cleanup()
        return mutableSessions.value
    }

    @Synchronized
    fun create(game: String, config: GameConfig): BuildSession {
        // An empty flow is treated as not yet loaded, so the disk is read before checking for an
        // active build.
        if (mutableSessions.value.isEmpty()) load()
        // Only one non-terminal session may exist at a time.
        if (mutableSessions.value.any { !it.terminal }) throw IllegalStateException("A build is already active")
        val session = BuildSession(
            id = UUID.randomUUID().toString(),
            game = game,
            phase = PortPhase.RUNNING,
            output = "",
            startedAt = System.currentTimeMillis(),
            config = config,
        )
        // mkdirs returns false when the directory already exists, so the isDirectory check
        // separates that case from a real failure.
        if (!dir(session.id).mkdirs() && !dir(session.id).isDirectory) throw IllegalArgumentException("Cannot create build history")
        // The empty log is created up front so logFile can find it immediately.
        dir(session.id).resolve(LOG).createNewFile()
        writeRecord(session)
        publish(session)
        return session
    }

    @Synchronized
    fun recoverLegacyInterrupted(game: String, startedAt: Long): BuildSession {
        if (mutableSessions.value.isEmpty()) load()
        // The id depends only on game and startedAt, so repeated calls for the same build return
        // the session found on the next line.
        val id = "legacy-active-$startedAt-${game.hashCode().toUInt().toString(16)}"
        mutableSessions.value.firstOrNull { it.id == id }?.let { return it }
        val session = BuildSession(
            id = id,
            game = game,
            phase = PortPhase.INTERRUPTED,
            output = "",
            startedAt = startedAt,
            seconds = 0,
            legacy = true,
            logAvailable = false,
        )
        dir(id).mkdirs()
        writeRecord(session)
        publish(session)
        return session
    }

    @Synchronized
    fun update(id: String, transform: (BuildSession) -> BuildSession): BuildSession? {
        // Falls back to the record on disk when the session is not in the flow, for example after
        // it was trimmed from the list.
        val existing = mutableSessions.value.firstOrNull { it.id == id } ?: readRecord(dir(id)) ?: return null
        // Terminal sessions are returned unchanged without running transform.
        if (existing.terminal) return existing
        val changed = transform(existing)
        writeRecord(changed)
        publish(changed)
        return changed
    }

    @Synchronized
    fun append(id: String, line: String): Boolean {
        val session = mutableSessions.value.firstOrNull { it.id == id } ?: return false
        if (session.terminal || !session.logAvailable) return false
        return try {
            dir(id).resolve(LOG).appendText(line + "\n", Charsets.UTF_8)
            true
        } catch (_: Exception) {
            // A failed write marks the log unavailable in the flow and, best effort, in the
            // record, so later appends and log reads stop for this session.
            val degraded = session.copy(logAvailable = false)
            mutableSessions.value = mutableSessions.value.map { if (it.id == id) degraded else it }
            runCatching { writeRecord(degraded) }
            false
        }
    }

    /**
     * Not synchronized; it reads the current flow value, so a session missing from the flow has no
     * log even if the file exists.
     */
    fun logFile(id: String): File? {
        val session = mutableSessions.value.firstOrNull { it.id == id } ?: return null
        val file = dir(id).resolve(LOG)
        return file.takeIf { session.logAvailable && it.isFile }
    }

    fun logLength(id: String): Long = logFile(id)?.length() ?: 0L

    fun tail(id: String, maxLines: Int = 30): List<String> {
        val file = logFile(id) ?: return emptyList()
        return try {
            RandomAccessFile(file, "r").use { raw ->
                raw.seek((raw.length() - 16 * 1024L).coerceAtLeast(0))
                val bytes = ByteArray((raw.length() - raw.filePointer).toInt())
                raw.readFully(bytes)
                String(bytes, Charsets.UTF_8).lines().takeLast(maxLines)
            }
        } catch (_: Exception) { emptyList() }
    }

    @Synchronized
    fun copyLogSnapshot(id: String, destination: File): Boolean = try {
        // The return inside the try makes a missing log produce false.
        val source = logFile(id) ?: return false
        destination.parentFile?.mkdirs()
        source.copyTo(destination, overwrite = true)
        true
    } catch (_: Exception) {
        false
    }

    fun logFiles(): List<Pair<String, File>> = mutableSessions.value
        .filter { it.logAvailable }
        .mapNotNull { session -> logFile(session.id)?.let { session to it } }
        .map { (session, file) ->
            val game = safeName(session.game)
            "$game-${session.id.take(8)}.log" to file
        }

    fun readLog(id: String, offset: Long = 0, length: Int = 64 * 1024): String {
        val log = logFile(id) ?: return ""
        return try {
            RandomAccessFile(log, "r").use { raw ->
                raw.seek(offset.coerceIn(0, raw.length()))
                val count = minOf(length.coerceAtLeast(0).toLong(), raw.length() - raw.filePointer).toInt()
                val bytes = ByteArray(count)
                raw.readFully(bytes)
                String(bytes, Charsets.UTF_8)
            }
        } catch (_: Exception) { "" }
    }

    @Synchronized
    private fun publish(session: BuildSession) {
        // Replaces any session with the same id, then re-sorts before trimming.
        mutableSessions.value = (mutableSessions.value.filterNot { it.id == session.id } + session).sortedWith(order)
        cleanup()
    }

    private fun cleanup() {
        val all = mutableSessions.value.sortedWith(order)
        val active = all.filterNot { it.terminal }
        val terminal = all.filter { it.terminal }.take(KEEP)
        val kept = (active + terminal).map { it.id }.toHashSet()
        // Directories of sessions dropped from the list are deleted, and the index then lists only
        // the kept ids.
        all.filterNot { it.id in kept }.forEach { dir(it.id).deleteRecursively() }
        mutableSessions.value = active + terminal
        root.mkdirs()
        atomicWrite(File(root, INDEX), JSONArray().apply { mutableSessions.value.forEach { put(it.id) } }.toString())
    }

    private fun readRecord(directory: File): BuildSession? = try {
        val json = JSONObject(File(directory, RECORD).readText())
        // Any parse failure, including an unknown phase or a missing required key, makes the whole
        // record null.
        val config = json.optJSONObject("config")?.let { GameConfigJson.decode(it) }
        BuildSession(
            id = json.getString("id"),
            game = json.getString("game"),
            phase = PortPhase.valueOf(json.getString("phase")),
            output = json.optString("out"),
            startedAt = json.getLong("startedAt"),
            seconds = json.optLong("seconds"),
            config = config,
            stage = json.optString("stage"),
            progress = json.optDouble("progress").toFloat(),
            legacy = json.optBoolean("legacy"),
            logAvailable = json.optBoolean("logAvailable", true),
        )
    } catch (_: Exception) { null }

    private fun writeRecord(session: BuildSession) {
        val config = session.config?.let { GameConfigJson.encode(it) }
        val json = JSONObject().put("schemaVersion", 1).put("id", session.id).put("game", session.game)
            .put("phase", session.phase.name).put("out", session.output).put("startedAt", session.startedAt)
            .put("seconds", session.seconds).put("stage", session.stage).put("progress", session.progress)
            .put("legacy", session.legacy).put("logAvailable", session.logAvailable).also { if (config != null) it.put("config", config) }
        // A failed save throws, so create and update propagate the error before publishing.
        if (!atomicWrite(File(dir(session.id), RECORD), json.toString())) throw IllegalStateException("Cannot save build history")
    }

    private fun atomicWrite(file: File, value: String): Boolean = try {
        file.parentFile?.mkdirs()
        // Writing to a sibling .tmp file and renaming it means readers never see a half-written
        // file.
        val temporary = File(file.parentFile, file.name + ".tmp")
        temporary.writeText(value, Charsets.UTF_8)
        if (temporary.renameTo(file)) true else {
            temporary.delete()
            false
        }
    } catch (_: Exception) { false }

    /**
     * Characters outside letters, digits, underscore and dash become underscores, keeping each id
     * to a single path segment under root.
     */
    private fun dir(id: String): File = File(root, id.replace(Regex("[^A-Za-z0-9_-]"), "_"))

    companion object {
        const val KEEP = 20
        private const val MIGRATED = "build.sessions.migrated"
        private const val INDEX = "index.json"
        private const val RECORD = "record.json"
        private const val LOG = "log.txt"
        // Newest startedAt first, with ties broken by id in descending order so the order is
        // stable.
        private val order = compareByDescending<BuildSession> { it.startedAt }.thenByDescending { it.id }
        // For example, "/games/My Game.iso" becomes "My_Game".
        fun safeName(game: String): String = File(game).nameWithoutExtension.replace(Regex("[^A-Za-z0-9_-]"), "_")
    }
}
