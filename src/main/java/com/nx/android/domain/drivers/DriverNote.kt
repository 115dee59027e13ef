package com.nx.android.domain.drivers

/** Annotation attached to a driver release, naming the GPU families it concerns. */
enum class DriverNote {
  /**
   * Reordering these entries changes their ordinals and their natural ordering.
   */
  GPU_8XX,
  GPU_7XX,
  GPU_7XX_ONE_UI,
  GPU_6XX_7XX_8XX,
  GPU_7XX_8XX_SWITCH,
}
