package com.nx.android.domain.drivers

import java.io.File

/** A GPU driver the user can install. */
data class Driver(
  /** Stable key. */
  val id: String,
  /** Shown in the picker. */
  val name: String,
  /** e.g. `26.1.1`. May be blank. */
  val version: String,
  /** The source named in the driver's metadata. */
  val vendor: String,
  /** The shared library. */
  val library: File,
  val shipped: Boolean = false,
) {
  /**
   * A blank version shows only the name, with no trailing separator.
   */
  val label: String get() = if (version.isBlank()) name else "$name · $version"
}
