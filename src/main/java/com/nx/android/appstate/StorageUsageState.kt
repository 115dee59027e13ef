/*
 * Keeps a storage usage snapshot that Compose can observe, and refreshes it in three steps. load
 * reads a saved snapshot from usage.json, prepare rebuilds the item list from the visible library
 * entries and keeps earlier measurements, and scan hands the work to StorageUsage.scanAndSave. The
 * fingerprinting and measuring run on one low-priority background thread. Each step replaces the
 * whole snapshot, so readers of snapshot see every update, including the progress that scan
 * publishes through its callback.
 */
package com.nx.android.appstate

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.core.storage.AppPaths
import com.nx.android.domain.StorageUsage
import com.nx.android.domain.StorageUsageController
import com.nx.android.domain.library.GameLibraryRepository
import java.io.File
import java.util.concurrent.Executors
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.withContext

@Singleton
class StorageUsageState @Inject constructor(
    private val paths: AppPaths,
    private val library: LibraryState,
    private val libraryRepository: GameLibraryRepository,
) : StorageUsageController {
    /**
     * Held in mutableStateOf so that Compose readers of snapshot recompose whenever any step
     * assigns a new value.
     */
    private var snapshotState by mutableStateOf(StorageUsage.Snapshot())
    /**
     * A single-thread executor runs the filesystem work in order and away from the caller's
     * dispatcher.
     */
    private val background: CoroutineDispatcher =
        Executors.newSingleThreadExecutor { runnable ->
                Thread(
                        {
                            // runCatching lets the task still run when setting the OS thread
                            // priority throws.
                            runCatching {
                                android.os.Process.setThreadPriority(
                                    android.os.Process.THREAD_PRIORITY_BACKGROUND
                                )
                            }
                            runnable.run()
                        },
                        "storage-usage-scan",
                    )
                    .apply { priority = Thread.MIN_PRIORITY }
            }
            .asCoroutineDispatcher()

    override val snapshot: StorageUsage.Snapshot
        get() = snapshotState

    override fun load() {
        // Skips the disk read once memory holds items or a nonzero scannedAt, so a late load
        // cannot overwrite newer state; a null read keeps the empty default.
        if (snapshotState.items.isNotEmpty() || snapshotState.scannedAt > 0) return
        StorageUsage.read(snapshotFile())?.let { snapshotState = it }
    }

    override suspend fun prepare() {
        val items = library.visible()
        // The repository builds the candidate items on the background thread.
        val candidates = withContext(background) { libraryRepository.usageItems(items) }
        val current = snapshotState
        val prior = current.items.associateBy { it.id }
        snapshotState =
            current.copy(
                items =
                    candidates.map { candidate ->
                        val earlier = prior[candidate.id]
                        // Earlier parts are keyed by their (role, path) pair. If earlier parts A
                        // and B become A, B and C, the sizes differ (2 vs 3), so carry is false
                        // even though A and B still get their old values.
                        val earlierParts =
                            earlier?.parts?.associateBy { it.role to it.path }.orEmpty()
                        // The fingerprint is only kept when the part set is unchanged
                        val carry =
                            earlier != null &&
                                earlier.parts.size == candidate.parts.size &&
                                candidate.parts.all { (earlierParts[it.role to it.path] != null) }
                        candidate.copy(
                            parts =
                                candidate.parts.map { part ->
                                    val prev = earlierParts[part.role to part.path]
                                    // A part that is still PENDING takes bytes, files and state
                                    // from a matching earlier part that was DONE or PARTIAL, so
                                    // known sizes stay shown until the next measurement.
                                    if (
                                        prev != null &&
                                            part.state == StorageUsage.State.PENDING &&
                                            (prev.state == StorageUsage.State.DONE ||
                                                prev.state == StorageUsage.State.PARTIAL)
                                    ) {
                                        part.copy(
                                            bytes = prev.bytes,
                                            files = prev.files,
                                            state = prev.state,
                                        )
                                    } else {
                                        part
                                    }
                                },
                            fingerprint = if (carry) earlier!!.fingerprint else "",
                        )
                    }
            )
    }

    /**
     * Passes a callback that publishes progress into snapshotState, and two suspend functions that
     * fingerprint and measure a directory on the background thread; the returned snapshot becomes
     * the final value.
     */
    override suspend fun scan(force: Boolean) {
        snapshotState =
            StorageUsage.scanAndSave(
                snapshotState,
                snapshotFile(),
                force,
                { snapshotState = it },
                { dir -> withContext(background) { StorageUsage.fingerprintOf(dir) } },
                { dir, acc ->
                    withContext(background) { StorageUsage.measure(dir, acc) }
                },
            )
    }

    /**
     * load and scan share this file under paths.files.
     */
    private fun snapshotFile(): File = File(paths.files, "usage.json")

    companion object {
        const val GATE_MS = 400L
    }
}
