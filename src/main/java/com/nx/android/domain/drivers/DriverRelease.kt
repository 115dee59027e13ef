package com.nx.android.domain.drivers

/** A downloadable driver, reduced to what the picker needs. */
data class DriverRelease(
  /** The asset's filename. */
  val file: String,
  /** What the picker shows. */
  val title: String,
  /** The name from the asset's metadata. */
  val metaName: String,
  val note: DriverNote,
  /** Where the asset is downloaded from. */
  val url: String,
)
