package com.nx.android.data

/** The knobs one title's motion layer runs with */
data class MotionKnobs(
  /** Whether motion is on */
  val on: Boolean,
  /** Whether raw motion is used */
  val raw: Boolean
) {
  /** The env lines these knobs add: DM_MOTION and DM_MOTION_RAW as 1 or 0. */
  fun envLines(): Array<String> = arrayOf(
    "DM_MOTION=${if (on) 1 else 0}",
    "DM_MOTION_RAW=${if (raw) 1 else 0}"
  )
}
