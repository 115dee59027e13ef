package com.nx.android.domain.drivers

import java.io.File
import kotlinx.coroutines.flow.StateFlow

/** The driver library: listing, downloading, installing and removing drivers. */
interface DriverRepository {
  /**
   * A StateFlow always holds a value, so new collectors get the current list at once.
   */
  val drivers: StateFlow<List<Driver>>

  val releases: List<DriverRelease>

  val shippedRelease: DriverRelease

  suspend fun builtIn(): Driver?

  /** Downloads [release], reporting progress through [onProgress]. */
  suspend fun download(release: DriverRelease, onProgress: (Float) -> Unit): Result<Driver>

  suspend fun ensureShipped(): Boolean

  suspend fun install(file: File): Result<Driver>

  suspend fun refresh(): List<Driver>

  suspend fun remove(id: String): Boolean

  suspend fun shippedArchivePresent(): Boolean
}
