/*
 * Serves run options on the IO dispatcher, serializing access to each pack with a Mutex keyed by
 * its canonical path. Both read and update return a snapshot built through PackEnvStore. Before
 * building it, the built-in driver is written when env.txt names none, so even read may write
 * env.txt.
 */
package com.nx.android.data.playback

import com.nx.android.core.di.IoDispatcher
import com.nx.android.domain.drivers.DriverRepository
import com.nx.android.domain.playback.RunOptionsRepository
import com.nx.android.domain.playback.RunOptionsSnapshot
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

@Singleton
class RunOptionsRepositoryImpl @Inject constructor(
    @IoDispatcher private val io: CoroutineDispatcher,
    private val driverRepository: DriverRepository,
) : RunOptionsRepository {
    /**
     * Keying by canonical path makes different spellings of the same pack directory share one
     * mutex.
     */
    private val locks = ConcurrentHashMap<String, Mutex>()

    override suspend fun read(pack: File): RunOptionsSnapshot = withContext(io) {
        lock(pack).withLock { snapshot(pack) }
    }

    override suspend fun update(
        pack: File,
        language: String?,
        driver: String?,
    ): RunOptionsSnapshot = withContext(io) {
        // Writing and snapshotting under one lock keeps another call from changing env.txt in
        // between. Passing a null driver clears DM_VK_DRIVER, but the snapshot then writes the
        // built-in default back when one exists.
        lock(pack).withLock {
            PackEnvStore.set(pack, language, driver)
            snapshot(pack)
        }
    }

    private fun lock(pack: File): Mutex =
        locks.computeIfAbsent(pack.canonicalPath) { Mutex() }

    private suspend fun snapshot(pack: File): RunOptionsSnapshot {
        applyDefaultDriver(pack)
        val selection = PackEnvStore.current(pack)
        return RunOptionsSnapshot(
            languages = PackEnvStore.languages(pack),
            packDrivers = PackEnvStore.drivers(pack),
            language = selection.first,
            driver = selection.second,
        )
    }

    private suspend fun applyDefaultDriver(pack: File) {
        if (PackEnvStore.current(pack).second != null) return
        // Without a built-in driver, nothing is written and the snapshot reports a null driver.
        val builtIn = driverRepository.builtIn() ?: return
        PackEnvStore.ensureDriverDefault(pack, builtIn.library.absolutePath)
    }
}
