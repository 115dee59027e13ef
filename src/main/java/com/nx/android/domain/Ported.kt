/*
 * Records one ported title's files and settings, and checks the disk and the current player API
 * revision to tell whether it has a host, lacks its romfs folder, needs a runtime update or can
 * run.
 */
package com.nx.android.domain

import java.io.File

/** A ported title's filesystem record. */
data class Ported(
  val pack: File,
  val host: File,
  val icon: File?,
  val titleId: String,
  val name: String = "",
  val status: String = "",
  val playerApiRevision: Int = 0,
  val display: String = "",
  val romfsAt: String = "",
  val graphics: String = "",
  val lan: Boolean? = null,
  val hostDeclared: Boolean = true,
  val noLsfg: Boolean? = null,
  val profileH: String = "",
  val marker: RuntimeBuildMarker? = null,
) {
  /**
   * Without a declared host, a build marker stands in for the host file.
   */
  val hasHost: Boolean get() = if (hostDeclared) host.isFile else marker != null
  /**
   * An empty romfsAt means no folder is expected, so it never counts as missing.
   */
  val romfsMissing: Boolean get() = romfsAt.isNotEmpty() && !File(romfsAt).isDirectory
  val needsRuntimeUpdate: Boolean get() = when {
    hostDeclared -> !host.isFile || playerApiRevision != PlayerApiRevision.CURRENT
    marker != null -> marker.playerApiRevision != PlayerApiRevision.CURRENT
    else -> true
  }
  /**
   * This is the reverse of needsRuntimeUpdate, and it also needs the romfs folder to be present.
   */
  val runnable: Boolean get() = !romfsMissing && when {
    hostDeclared -> host.isFile && playerApiRevision == PlayerApiRevision.CURRENT
    marker != null -> marker.playerApiRevision == PlayerApiRevision.CURRENT
    else -> false
  }
}
