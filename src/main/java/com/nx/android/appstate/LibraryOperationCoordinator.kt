package com.nx.android.appstate

import com.nx.android.data.library.GameCleanupFiles
import com.nx.android.data.library.LibraryFileScanner
import com.nx.android.data.library.PackMoverFiles
import com.nx.android.domain.GameCleanup
import com.nx.android.domain.GameConfig
import com.nx.android.domain.GameEntry
import com.nx.android.domain.LibraryLogic
import com.nx.android.domain.PackMover
import com.nx.android.domain.PortablePack
import com.nx.android.domain.Ported
import com.nx.android.domain.library.GameLibraryRepository

import java.io.File
import java.io.IOException

import javax.inject.Inject
import javax.inject.Singleton

/**
 * The library-file operations that must never interleave — removing a game, clearing its
 * cache, moving a pack — and the in-flight set they coordinate through. They are serialized
 * with a plain monitor on that set.
 */
@Singleton
class LibraryOperationCoordinator @Inject constructor(
    private val port: PortState,
    private val repository: GameLibraryRepository
) {
    /** title IDs with a pack move in flight; removal/move for these is refused, never raced. */
    private val moving = hashSetOf<String>()

    /** Starts a build unless a pack move is in flight or a port is already running. */
    @Throws(IOException::class)
    fun beginBuild(game: String, config: GameConfig): Boolean = synchronized(moving) {
        // Any move in flight blocks a build, not only one for this game. Checking under the
        // monitor means no move can reserve between this check and begin().
        if (moving.isNotEmpty() || port.running) return false
        port.begin(game, config)
        true
    }

    fun remove(entry: GameEntry): GameCleanup.Result = synchronized(moving) {
        // The monitor is reentrant, so removeImported can take it again while this thread already
        // holds it.
        if (entry.isImported) return removeImported(entry)
        removalBlockedLocked(entry)?.let { return GameCleanup.Result(it) }

        val plan = planRemoval(entry)
        // Plan-then-revalidate-then-delete: a port may have started while the plan was
        // read. Recheck AFTER planning and delete only if still idle.
        removalBlockedLocked(entry)?.let { return GameCleanup.Result(it) }
        // Packs the repository cannot reach count as failures.
        val unreachablePacks = repository.unreachablePacks(entry)
        val delete = GameCleanupFiles.delete(plan)
        // The title is forgotten only when nothing failed. Otherwise it stays remembered.
        val complete = delete.failed.isEmpty() && unreachablePacks.isEmpty()
        if (complete) repository.forget(entry.titleId)
        GameCleanup.Result(
            outcome = if (complete) GameCleanup.Outcome.DONE else GameCleanup.Outcome.FAILED,
            workspaceKnown = plan.workspaceKnown,
            failed = delete.failed + unreachablePacks
        )
    }

    fun removeImported(entry: GameEntry): GameCleanup.Result = synchronized(moving) {
        removalBlockedLocked(entry)?.let { return GameCleanup.Result(it) }
        // With no imported path there is nothing to forget, so the outcome is FAILED.
        entry.imported?.path?.let { path ->
            repository.forgetImported(path)
            GameCleanup.Result(GameCleanup.Outcome.DONE, workspaceKnown = true)
        } ?: GameCleanup.Result(GameCleanup.Outcome.FAILED)
    }

    /** Clear Cache deletes only rebuildable work files; committed package data stays intact. */
    fun clearCache(entry: GameEntry): GameCleanup.Result = synchronized(moving) {
        removalBlockedLocked(entry)?.let { return GameCleanup.Result(it) }
        val plan = planCache(entry)
        // A port may have started while the plan was being read, so check again before deleting.
        removalBlockedLocked(entry)?.let { return GameCleanup.Result(it) }
        // The workspace is kept while any of the game's packs still reads its romfs from it.
        if (plan.workspaceInUse) {
            return GameCleanup.Result(GameCleanup.Outcome.WORKSPACE_IN_USE)
        }
        val delete = GameCleanupFiles.delete(plan)
        GameCleanup.Result(
            outcome = if (delete.failed.isEmpty()) GameCleanup.Outcome.DONE else GameCleanup.Outcome.FAILED,
            workspaceKnown = plan.workspaceKnown,
            failed = delete.failed
        )
    }

    /**
     * Moves the game's pack into [targetDir], serialized against removal. On success the
     * repository remembers the new pack path; other ops on the same game are refused by
     * [moveBlocked] for the duration.
     */
    fun movePack(
        entry: GameEntry,
        targetDir: File,
        onProgress: (PackMover.Progress) -> Unit
    ): PackMover.Result {
        // Pre-flight check before the move is reserved.
        moveBlocked(entry)?.let { return PackMover.Result.fail(it.name.lowercase()) }
        val pack = entry.pack?.pack
            ?: return PackMover.Result.fail("the game has no pack")
        // add() returns false when the title is already reserved. The check and the reservation
        // are one step under the monitor.
        if (!synchronized(moving) { moving.add(entry.titleId) }) {
            return PackMover.Result.fail("the pack is being moved already")
        }
        try {
            // This title's own reservation is now in the moving set, so it must not count as
            // blocking here.
            moveBlocked(entry, includeMoving = false)?.let {
                return PackMover.Result.fail(it.name.lowercase())
            }
            // The copy runs outside the monitor. Removal of this title and new builds see the
            // reservation and are refused instead of waiting.
            val result = PackMoverFiles.move(pack, targetDir, onProgress)
            // The new path is recorded only on success, as targetDir plus the pack's own file
            // name.
            if (result.ok) repository.rememberPackPath(entry.titleId, File(targetDir, pack.name).absolutePath)
            return result
        } finally {
            // The reservation is released on every exit, including failures and exceptions.
            synchronized(moving) { moving.remove(entry.titleId) }
        }
    }

    // Pre-flight refusal checks.
    fun removalBlocked(entry: GameEntry): GameCleanup.Outcome? =
        synchronized(moving) { removalBlockedLocked(entry) }
    fun moveBlocked(entry: GameEntry): GameCleanup.Outcome? = moveBlocked(entry, includeMoving = true)

    fun exportPack(
        entry: GameEntry,
        targetDir: File,
        onProgress: (PortablePack.Progress) -> Unit
    ): PortablePack.Result = repository.exportPack(entry, targetDir, onProgress)

    fun registerImported(
        dir: File,
        validation: PortablePack.Validation
    ): PortablePack.Imported? = repository.registerImported(dir, validation)

    fun forgetImported(path: String) {
        repository.forgetImported(path)
    }

    /** Removal files for [entry]. */
    fun planRemoval(entry: GameEntry): GameCleanup.Plan =
        GameCleanup.plan(
            titleId = entry.titleId,
            packs = repository.packsOf(entry),
            workspace = entry.work ?: repository.existingWorkspace(entry.titleId),
            partials = if (port.running) emptyList() else repository.partialPacks(),
            runtime = repository.runtimeDir(entry.titleId)
        )

    fun planCache(entry: GameEntry): GameCleanup.Plan {
        // When the entry has no work directory, fall back to the workspace the repository already
        // knows.
        val workspace = entry.work ?: repository.existingWorkspace(entry.titleId)
        return GameCleanup.plan(
            titleId = entry.titleId,
            packs = emptyList(),
            workspace = workspace,
            partials = if (port.running) emptyList() else repository.partialPacks(),
            workspaceInUse = workspaceInUse(entry, workspace)
        )
    }

    /** True when any of the game's packs reads its romfs from [workspace]. */
    private fun workspaceInUse(entry: GameEntry, workspace: File?): Boolean {
        if (workspace == null) return false
        return repository.packsOf(entry).any { pack ->
            val romfsAt = LibraryFileScanner.portFromPack(pack)?.romfsAt ?: ""
            GameCleanup.packReadsWorkspace(romfsAt, workspace)
        }
    }

    // Caller holds the `moving` monitor; its state is read here to keep the check and the
    // reservation one indivisible step.
    private fun removalBlockedLocked(entry: GameEntry): GameCleanup.Outcome? {
        // A move in flight for this title is reported before any port-related reason.
        if (entry.titleId in moving) return GameCleanup.Outcome.BUSY_MOVING
        return LibraryLogic.removalBlocked(
            port.running,
            port.gameFile,
            entry.sourcePath,
            entry.titleId,
            entry.pack?.pack?.absolutePath
        )
    }

    /**
     * This takes the monitor itself, because movePack calls it without holding the monitor.
     */
    private fun moveBlocked(entry: GameEntry, includeMoving: Boolean): GameCleanup.Outcome? =
        synchronized(moving) {
            LibraryLogic.moveBlocked(
                port.running,
                port.gameFile,
                entry.sourcePath,
                entry.titleId,
                includeMoving && entry.titleId in moving,
                entry.pack?.pack?.absolutePath
            )
        }
}
