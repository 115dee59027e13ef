/*
 * Keeps an observable list of installed drivers in step with the driver store. Each mutating call
 * does its store work on the io dispatcher, then calls refresh to reload the store's list into the
 * state flow before returning the store's own result. Reads such as builtIn and
 * shippedArchivePresent query the store directly, take no lock and leave the flow untouched.
 * Catalog releases come straight from DriverCatalog constants.
 */
package com.nx.android.data.drivers

import com.nx.android.core.di.IoDispatcher
import com.nx.android.domain.drivers.Driver
import com.nx.android.domain.drivers.DriverRelease
import com.nx.android.domain.drivers.DriverRepository
import java.io.File
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

/**
 * Persists installed drivers through [DriverStore], exposing the catalog, shipped release and
 * live installed list. Mutations run under a mutex so they can't interleave with each other.
 */
@Singleton
class DriverRepositoryImpl @Inject constructor(
    private val store: DriverStore,
    @IoDispatcher private val io: CoroutineDispatcher,
) : DriverRepository {

    /**
     * Holds an empty list until the first refresh, so collectors see no drivers before that.
     */
    private val mutableDrivers = MutableStateFlow<List<Driver>>(emptyList())
    private val mutationLock = Mutex()

    override val drivers: StateFlow<List<Driver>> = mutableDrivers.asStateFlow()

    override val releases: List<DriverRelease>
        get() = DriverCatalog.RELEASES

    override val shippedRelease: DriverRelease
        get() = DriverCatalog.SHIPPED

    /**
     * Takes no lock, so the locked mutations can call it without deadlocking on the non-reentrant
     * mutex.
     */
    override suspend fun refresh(): List<Driver> = withContext(io) { store.list().also { mutableDrivers.value = it } }

    override suspend fun ensureShipped(): Boolean = mutationLock.withLock {
        val newlyInstalled = withContext(io) { store.ensureShipped() }
        refresh(); newlyInstalled
    }

    /**
     * Returns null when no listed driver is marked shipped.
     */
    override suspend fun builtIn(): Driver? = withContext(io) { store.list().firstOrNull { it.shipped } }

    override suspend fun install(file: File): Result<Driver> = mutationLock.withLock {
        val result = withContext(io) { store.install(file) }
        refresh(); result
    }

    override suspend fun download(release: DriverRelease, onProgress: (Float) -> Unit): Result<Driver> = mutationLock.withLock {
        val result = withContext(io) { store.download(release) { onProgress(it) } }
        refresh(); result
    }

    /**
     * Refresh runs even when nothing was removed, so the flow is reloaded either way.
     */
    override suspend fun remove(id: String): Boolean = mutationLock.withLock {
        val removed = withContext(io) { store.remove(id) }
        refresh(); removed
    }

    override suspend fun shippedArchivePresent(): Boolean = withContext(io) { store.shippedArchivePresent() }
}
