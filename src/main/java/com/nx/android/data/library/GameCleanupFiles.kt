/*
 * Deletes each plan target and reports those it could not remove, along with the plan's
 * workspaceKnown flag.
 */
package com.nx.android.data.library

import com.nx.android.domain.GameCleanup

import java.io.File

/** Executes an approved [GameCleanup.Plan] through the public File API. */
object GameCleanupFiles {
  fun delete(plan: GameCleanup.Plan): GameCleanup.Deleted {
    val failed = mutableListOf<File>()
    plan.targets.forEach { target ->
      try {
        // A missing target counts as deleted. A false result or a thrown exception records the
        // file as failed.
        if (target.file.exists() && !target.file.deleteRecursively()) {
          failed.add(target.file)
        }
      } catch (_: Exception) {
        failed.add(target.file)
      }
    }
    return GameCleanup.Deleted(failed, plan.workspaceKnown)
  }
}
