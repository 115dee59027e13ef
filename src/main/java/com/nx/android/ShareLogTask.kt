package com.nx.android

import com.nx.android.data.LogBundle
import com.nx.android.data.porting.BuildSessionRepository
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Shares one port's build log as a one-file `<game>-<id8>.log` bundle, named after the game with
 * the first eight characters of the build id. Toasts instead when the log is unavailable or empty.
 */
class ShareLogTask(private val activity: MainActivity, private val id: String) {
    suspend operator fun invoke() {
        val record = activity.port.history.firstOrNull { it.id == id }
        when {
            // A missing record and one flagged unavailable get the same toast. A log that exists
            // but has zero length gets its own message.
            record == null || !record.logAvailable ->
                activity.toast(activity.locale.str(R.string.builds_log_unavailable))
            activity.buildSessions.logLength(id) == 0L ->
                activity.toast(activity.locale.str(R.string.builds_log_empty))
            else -> {
                val stem = BuildSessionRepository.safeName(record.game)
                val log = activity.buildSessions.logFile(id)
                // LogBundle.build runs on the IO dispatcher. If logFile returns null, the file
                // list is empty instead of the call failing.
                val bundle = withContext(Dispatchers.IO) {
                    // For example, stem "Zelda" and id "3f9a12bc77d0" give the entry
                    // "Zelda-3f9a12bc.log" and the bundle name "Zelda-3f9a12bc".
                    LogBundle.build(
                        activity, activity.paths.work,
                        listOfNotNull(log?.let { "$stem-${id.take(8)}.log" to it }),
                        activity.bundleDir(), "$stem-${id.take(8)}"
                    )
                }
                activity.shareBundle(bundle, R.string.builds_log_share, R.string.builds_log_empty)
            }
        }
    }
}
