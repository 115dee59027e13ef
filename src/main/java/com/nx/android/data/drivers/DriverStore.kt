package com.nx.android.data.drivers

import com.nx.android.domain.drivers.Driver
import com.nx.android.domain.drivers.DriverRelease

import java.io.File

/**
 * Abstraction over the on-device driver store. [ContextDriverStore] backs it with [Drivers] and
 * [DriverCatalog].
 */
interface DriverStore {
    fun list(): List<Driver>
    fun ensureShipped(): Boolean
    fun install(file: File): Result<Driver>
    suspend fun download(release: DriverRelease, onProgress: (Float) -> Unit): Result<Driver>
    fun remove(id: String): Boolean
    fun shippedArchivePresent(): Boolean
}
