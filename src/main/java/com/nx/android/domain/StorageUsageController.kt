package com.nx.android.domain

/** Storage usage workloads and their observable snapshot. */
interface StorageUsageController {
  val snapshot: StorageUsage.Snapshot

  fun load()
  suspend fun prepare()
  suspend fun scan(force: Boolean = false)
}
