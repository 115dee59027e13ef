package com.nx.android.appstate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.data.AppLog
import com.nx.android.data.library.GameProfile
import com.nx.android.data.library.ProfileReader
import com.nx.android.domain.GameCleanup
import com.nx.android.domain.GameConfig
import com.nx.android.domain.GameEntry
import com.nx.android.domain.GameStatus
import com.nx.android.domain.LibraryLogic
import com.nx.android.domain.PackMover
import com.nx.android.domain.PortablePack
import com.nx.android.domain.Ported
import com.nx.android.domain.library.GameConfigRepository
import com.nx.android.domain.library.GameLibraryRepository
import java.io.File
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class LibraryState @Inject constructor(
    private val port: PortState,
    private val libraryRepository: GameLibraryRepository,
    private val configRepository: GameConfigRepository,
    private val operations: LibraryOperationCoordinator,
    private val profiles: ProfileReader,
) {
    var games by mutableStateOf<List<GameEntry>>(emptyList())
        private set
    var scanning by mutableStateOf(false)
        private set
    var heroIndex by mutableStateOf(0)
        private set
    var selected by mutableStateOf<GameEntry?>(null)
    /** The target of the builds screen, or null when none is open. */
    var buildsTarget by mutableStateOf<File?>(null)

    /**
     * Scans run on one named worker thread, never on the caller's thread.
     */
    private val scanExecutor =
        Executors.newSingleThreadExecutor { r -> Thread(r, "library-scan") }

    private val scanCoordinator = LatestScanCoordinator(
        scanExecutor,
        ::scanAndMigrate,
        { games = it },
        { scanning = it },
        { AppLog.line("Library scan failed: ${it.message}") },
    )

    fun selectHero(index: Int, count: Int) {
        // Clamps to the valid range, e.g. index 7 with count 5 gives 4; a count of zero or less
        // always gives 0.
        heroIndex = if (count > 0) index.coerceIn(0, count - 1) else 0
    }

    fun rescan() = scanCoordinator.request()

    // ----- library queries -----

    fun portsDirs(): List<File> = libraryRepository.portsDirs()
    fun internalPortsDir(): File = libraryRepository.internalPortsDir()

    /** The folder to launch [e] from, or null when there is none. */
    fun packDirOf(e: GameEntry): File? = libraryRepository.packDirOf(e)
    fun packDirOf(f: File): File? = libraryRepository.packDirOf(f, games)
    /** The Ported state of a pack file, or null when it has none. */
    fun portFromPack(file: File): Ported? = libraryRepository.portFromPack(file)

    /** Every pack folder of the game. */
    fun packsOf(e: GameEntry): List<File> = libraryRepository.packsOf(e)

    /** Per-game profile for [titleId]. */
    fun profileOf(titleId: String): GameProfile? = profiles.of(titleId)

    fun statusOf(e: GameEntry): GameStatus =
        LibraryLogic.statusOf(e, port.running, port.gameFile, port.startedAt)
    /**
     * A file with no library entry counts as NOT_PORTED.
     */
    fun statusOf(f: File): GameStatus = entryOf(f)?.let { statusOf(it) } ?: GameStatus.NOT_PORTED
    /**
     * Matches by absolute path; the first matching entry wins.
     */
    fun entryOf(f: File): GameEntry? = games.firstOrNull { it.sourcePath == f.absolutePath }

    fun portOf(e: GameEntry): Ported? = e.pack
    fun portOf(f: File): Ported? = entryOf(f)?.pack

    fun remove(e: GameEntry): GameCleanup.Result {
        val result = if (e.isImported) {
            operations.removeImported(e)
        } else {
            operations.remove(e)
        }
        // Busy outcomes leave the library untouched, so no rescan; any other outcome, failures
        // included, triggers one.
        if (result.outcome !in setOf(
                GameCleanup.Outcome.BUSY_PORTING,
                GameCleanup.Outcome.BUSY_RUNNING,
                GameCleanup.Outcome.BUSY_MOVING,
            )
        ) rescan()
        return result
    }

    fun clearCache(e: GameEntry): GameCleanup.Result {
        val result = operations.clearCache(e)
        // Same busy rule as remove: only non-busy outcomes rescan.
        if (result.outcome !in setOf(
                GameCleanup.Outcome.BUSY_PORTING,
                GameCleanup.Outcome.BUSY_RUNNING,
                GameCleanup.Outcome.BUSY_MOVING,
            )
        ) rescan()
        return result
    }

    /** Why removal of [e] is blocked, or null when it isn't. */
    fun removalBlocked(e: GameEntry): GameCleanup.Outcome? = operations.removalBlocked(e)
    fun planRemoval(e: GameEntry): GameCleanup.Plan = operations.planRemoval(e)
    fun planCache(e: GameEntry): GameCleanup.Plan = operations.planCache(e)

    /**
     * Move [e]'s pack to [targetDir], rescanning the library on success.
     * [onProgress] reports the move's progress.
     */
    fun movePack(e: GameEntry, targetDir: File, onProgress: (PackMover.Progress) -> Unit = {}): PackMover.Result {
        val result = operations.movePack(e, targetDir, onProgress)
        // Only a successful move rescans; failed moves leave games unchanged.
        if (result.ok) rescan()
        return result
    }

    /** Why a move is blocked for [e] — mirrors [removalBlocked] for moves. */
    fun moveBlocked(e: GameEntry): GameCleanup.Outcome? = operations.moveBlocked(e)

    fun exportPack(e: GameEntry, targetDir: File, onProgress: (PortablePack.Progress) -> Unit = {}): PortablePack.Result =
        operations.exportPack(e, targetDir, onProgress)

    /**
     * Validate a portable pack folder, then register it as imported. A folder
     * that is already registered yields an "already_imported" failure.
     */
    fun importPack(dir: File): PortablePack.Validation {
        val validation = PortablePack.validate(dir)
        if (!validation.ok) return validation
        // A null from registration is reported as already_imported, keeping the validated title id
        // and name, and skips the rescan.
        if (operations.registerImported(dir, validation) == null) {
            return PortablePack.Validation(false, "already_imported", validation.titleId, validation.name)
        }
        rescan()
        return validation
    }

    /** Drop an imported entry from the library; false when [e] isn't imported. */
    fun forgetImported(e: GameEntry): Boolean {
        // A non-imported entry returns false without touching operations or rescanning.
        val path = e.imported?.path ?: return false
        operations.forgetImported(path)
        rescan()
        return true
    }

    /** The game's registered pack folders that aren't reachable right now. */
    fun unreachablePacks(e: GameEntry): List<File> =
        libraryRepository.unreachablePacks(e)
    fun titleIdOf(e: GameEntry): String = e.titleId
    fun noteDone(source: String, pack: String) {
        // A null folder ends here with no migration or rescan; the source config is moved to the
        // folder before the rescan runs.
        val folder = libraryRepository.noteDone(source, pack) ?: return
        configRepository.migrateSourceConfig(source, folder)
        rescan()
    }

    fun noteFailed(source: String) {
        // An empty source skips the history lookup entirely.
        if (source.isEmpty()) return
        // Look for the work folder within the time window of the failed run's record.
        val record = port.history.firstOrNull { it.game == source } ?: return
        val from = record.startedAt
        // Searches from the run's start to its end plus slack; e.g. startedAt 1_000_000 ms,
        // seconds 30 gives to = 1_000_000 + 30_000 + 10_000 = 1_040_000.
        val to = record.startedAt + record.seconds * 1000L + FAILED_WINDOW_SLACK_MS
        val folder = libraryRepository.workFolderIn(from, to) ?: return
        libraryRepository.rememberSource(folder, source)
        rescan()
    }

    fun configOf(e: GameEntry): GameConfig = configRepository.forTitle(e.titleId)
    /** Config resolved by the entry's source path (else the file's path) and its title. */
    fun configOf(f: File): GameConfig =
        configRepository.forSource(entryOf(f)?.sourcePath ?: f.absolutePath, entryOf(f)?.titleId)

    /** Persist [c] as the game's own config. */
    fun setConfig(e: GameEntry, c: GameConfig) = configRepository.set(e.titleId, null, c)
    /**
     * A file without an entry stores the config under its path with a null title id.
     */
    fun setConfig(f: File, c: GameConfig) = configRepository.set(entryOf(f)?.titleId, f.absolutePath, c)


    /** The displayed library view. */
    fun visible(): List<GameEntry> = games

    /**
     * A failed config migration is only logged; the scanned list is still returned and published.
     */
    private fun scanAndMigrate(): List<GameEntry> =
        libraryRepository.scan().also { scannedGames ->
            runCatching { configRepository.migrateLegacyConfigs(scannedGames) }
                .onFailure { error -> AppLog.line("Library config migration failed: ${error.message}") }
        }

    private companion object {
        /** Slack after the record's end time when searching for a failed run's work folder. */
        const val FAILED_WINDOW_SLACK_MS = 10_000L
    }
}
