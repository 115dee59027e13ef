/*
 * Starts GameActivity for a ported title, and checks whether a process whose name ends in ":play"
 * is running.
 */
package com.nx.android.data

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.content.Intent
import com.nx.android.domain.Ported
import com.nx.android.game.GameActivity

object Player {
    const val PROCESS_SUFFIX = ":play"

    /**
     * A null process list counts as not alive, because "?.any" with "== true" turns null into
     * false.
     */
    fun playProcessAlive(context: Context): Boolean =
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager)
            .runningAppProcesses
            ?.any { it.processName.endsWith(PROCESS_SUFFIX) } == true

    fun run(
        activity: Activity,
        port: Ported,
        name: String,
        rebuild: Boolean = false,
        onReady: (playing: Boolean) -> Unit
    ) {
        activity.startActivity(
            Intent(activity, GameActivity::class.java)
                .putExtra("pack", port.pack.absolutePath)
                .putExtra("title_id", port.titleId)
                .putExtra("name", name)
                .also { if (rebuild) it.putExtra("rebuild", true) }
        )
        // Always called with true right after startActivity, without waiting for the game to
        // start.
        onReady(true)
    }
}
