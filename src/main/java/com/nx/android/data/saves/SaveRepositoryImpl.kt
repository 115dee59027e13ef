package com.nx.android.data.saves

import com.nx.android.core.di.IoDispatcher
import com.nx.android.data.SaveBackup
import com.nx.android.domain.saves.SaveOperationException
import com.nx.android.domain.saves.SaveOperationException.Reason.INVALID_TITLE_ID
import com.nx.android.domain.saves.SaveOperationException.Reason.NO_SAVES
import com.nx.android.domain.saves.SaveOperationException.Reason.TITLE_MISMATCH
import com.nx.android.domain.saves.SaveRepository
import com.nx.android.domain.saves.SaveSource
import com.nx.android.domain.saves.SaveTarget
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Given a [titleId], exports / imports that title's saves (its live save directory plus its device directory) as backup packages,
 * working with the live paths under the platform's files directory.
 *
 * A per-title mutex serializes ops for the same title (export vs import of that title); a second op on the same title waits for
 * the first to finish.
 *
 * [import] unpacks the chosen package into the *app-private* cache and only then hands both TREE + DEVICE to [SaveSwap] for
 * installation. The cache temp is cleaned in a `finally`.
 *
 * **Failure surfacing.** The user-initiated paths return [Result] (never throw) so UI reports a human message; [runResult]
 * captures everything thrown underneath except cancellation.
 */
@Singleton
class SaveRepositoryImpl @Inject constructor(
    internal val platform: SavePlatform,
    @IoDispatcher private val io: CoroutineDispatcher,
    private val saveSwap: SaveSwap,
) : SaveRepository {

    /**
     * One Mutex per title id, created on first use; no code here removes them.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    // ---- Titles ------------------------------------------------------------

    override fun titleIdInPackage(name: String): String? = SaveBackup.titleIdIn(name)

    override fun suggestedPackageName(titleId: String, gameName: String): String =
        SaveBackup.packageName(gameName, titleId, stamp())

    // ---- Backup (package → chosen URI) ---------------------------------------

    /** Write the title's saves as a backup package into [target]. */
    override suspend fun export(titleId: String, gameName: String, target: SaveTarget): Result<Unit> = runResult {
        withTitleLock(titleId) {
            checkTitle(titleId)
            val live = SaveBackup.liveDir(platform.filesDir, titleId)
            val device = SaveBackup.deviceDir(platform.filesDir, titleId)
            val tree = SaveBackup.packageName(gameName, titleId, stamp()).removeSuffix(".zip")
            // A null stream becomes an IOException, which runResult reports as a failure.
            val out = target.open() ?: throw IOException("Could not open the place the file manager gave")
            // false from SaveBackup.export is reported as NO_SAVES.
            withContext(io) { if (!SaveBackup.export(live, device, tree, out)) throw SaveOperationException(NO_SAVES) }
        }
    }

    // ---- Restore (URI → unpack cache → install into live) --------------------

    override suspend fun import(titleId: String, source: SaveSource): Result<Unit> = runResult {
        withTitleLock(titleId) {
            // Validated before the id is used to build the cache path below.
            checkTitle(titleId)
            checkPackageIdentity(titleId, source.name)
            val tmp = File(platform.cacheDir, "save-import-${titleId.lowercase()}")
            // Install and cleanup run in NonCancellable so the caller's cancellation
            // cannot interrupt them halfway.
            withContext(io) {
                // Clears leftovers from an earlier interrupted import so the unpack starts from an
                // empty directory.
                tmp.deleteRecursively()
                try {
                    val stream = source.open() ?: throw IOException("Could not read the file the file manager gave")
                    // use closes the stream even if unpack throws.
                    val unpacked = stream.use { SaveBackup.unpack(it, tmp) }
                    withContext(NonCancellable) {
                        saveSwap.install(
                            unpacked.tree,
                            unpacked.device,
                            SaveBackup.liveDir(platform.filesDir, titleId),
                            SaveBackup.deviceDir(platform.filesDir, titleId),
                        )
                    }
                } finally {
                    // Runs whether unpack or install succeeds or throws, so the cache copy never
                    // outlives this call.
                    withContext(NonCancellable) { tmp.deleteRecursively() }
                }
            }
        }
    }

    // ---- Shared -------------------------------------------------------------

    private suspend fun <T> withTitleLock(titleId: String, block: suspend () -> T): T =
        locks.computeIfAbsent(titleId) { Mutex() }.withLock { block() }

    internal fun checkTitle(titleId: String) {
        if (!TITLE_ID.matches(titleId)) throw SaveOperationException(INVALID_TITLE_ID)
    }

    /** Reject a package whose name declares a different title id; names that declare none pass. */
    internal fun checkPackageIdentity(titleId: String, name: String?) {
        // A null name, or one that declares no title id, returns here and passes the check.
        val imported = name?.let { SaveBackup.titleIdIn(it) } ?: return
        // Case-insensitive, so a package named with an upper-case id matches a lower-case one; the
        // exception carries the id the package declared.
        if (!imported.equals(titleId, ignoreCase = true)) throw SaveOperationException(TITLE_MISMATCH, imported)
    }

    private suspend fun <T> runResult(block: suspend () -> T): Result<T> = try {
        Result.success(block())
    } catch (ce: CancellationException) {
        throw ce // never swallow cancellation — it must propagate to the coroutine machinery
    } catch (t: Throwable) {
        // Every other Throwable, including IOException and SaveOperationException, becomes a
        // failed Result instead of being thrown.
        Result.failure(t)
    }

    /**
     * Locale.US keeps the digits ASCII whatever the device locale is.
     */
    internal fun stamp(): String = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date())

    private companion object {
        // Exactly 16 hex digits in either case; matches() requires the whole string to fit.
        val TITLE_ID = Regex("[0-9A-Fa-f]{16}")
    }
}
