/*
 * Implements DriverStore as an app-wide singleton that forwards every call to the Drivers and
 * DriverCatalog objects, supplying the injected application context so that callers never need a
 * Context of their own.
 */
package com.nx.android.data.drivers

import android.content.Context

import com.nx.android.domain.drivers.Driver
import com.nx.android.domain.drivers.DriverRelease

import dagger.hilt.android.qualifiers.ApplicationContext

import java.io.File

import javax.inject.Inject
import javax.inject.Singleton

/** [DriverStore] backed by [Drivers] and [DriverCatalog] using the application context. */
@Singleton
class ContextDriverStore @Inject constructor(
    @ApplicationContext private val context: Context,
) : DriverStore {
    override fun list(): List<Driver> = Drivers.list(context)
    override fun ensureShipped(): Boolean = Drivers.ensureShipped(context)
    override fun install(file: File): Result<Driver> = Drivers.install(context, file)
    /**
     * Only download is suspend, because DriverCatalog.download moves its work onto the IO
     * dispatcher; the other members are plain blocking forwards.
     */
    override suspend fun download(release: DriverRelease, onProgress: (Float) -> Unit): Result<Driver> =
        DriverCatalog.download(context, release, onProgress)
    override fun remove(id: String): Boolean = Drivers.remove(context, id)
    override fun shippedArchivePresent(): Boolean = Drivers.shippedArchivePresent(context)
}
