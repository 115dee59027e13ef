package com.nx.android.domain

/** The app updater's observable state and the controls that drive it. */
interface UpdateController {
  val phase: UpdatePhase
  val later: Boolean
  /** This build's version, and the latest release's version. */
  val mine: String
  val latest: String
  /** The latest release's notes. */
  val notes: String

  fun checkNow()
  fun postpone()
}
