package com.nx.android.appstate

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.data.AppVersion
import com.nx.android.data.UpdateChecker
import com.nx.android.domain.UpdateController
import com.nx.android.domain.UpdateFeed
import com.nx.android.domain.UpdatePhase
import com.nx.android.domain.UpdateVersion
import dagger.hilt.android.qualifiers.ApplicationContext
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The background update check. It compares the latest released tag with the installed version
 * and installs nothing. If there is no update, nothing appears. If there is one, a notice shows.
 */
@Singleton
class UpdateState @Inject constructor(
    @ApplicationContext private val context: Context,
) : UpdateController {

    override var phase by mutableStateOf(UpdatePhase.IDLE)
        private set

    override var latest by mutableStateOf("")
        private set

    override var mine by mutableStateOf("")
        private set

    override var notes by mutableStateOf("")
        private set

    // Set when the user postpones the notice; cleared when a newer release is found.
    override var later by mutableStateOf(false)
        private set

    private var started = false
    /**
     * Because of the SupervisorJob, one failed launch does not cancel the scope, so later checks
     * and notes fetches still run.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Ask, in the background, at most once. */
    fun checkQuietly() {
        // Later calls return even if the first check failed. Only checkNow asks again.
        if (started) return
        started = true
        scope.launch { run(manual = false) }
    }

    /** Ask on demand; a failure is reported to the user. */
    override fun checkNow() {
        scope.launch { run(manual = true) }
    }

    /** Postpone the notice. */
    override fun postpone() {
        later = true
    }

    private suspend fun run(manual: Boolean) {
        phase = UpdatePhase.CHECKING

        val tagged = UpdateChecker.latestTag().getOrElse {
            // A failed background check falls back to IDLE so nothing is shown, while a check the
            // user asked for reports FAILED.
            phase = if (manual) UpdatePhase.FAILED else UpdatePhase.IDLE
            return
        }

        val remote = UpdateVersion.parse(tagged)
        val ownName = AppVersion.of(context)
        val own = UpdateVersion.parseOwn(ownName)

        // Only a newer release counts. Anything we cannot read counts as up to date.
        if (remote == null || own == null || remote <= own) {
            phase = UpdatePhase.UP_TO_DATE
            latest = ""
            notes = ""
            return
        }

        // The phase is set last, so a reader that sees AVAILABLE already finds latest and mine
        // filled for this release.
        latest = remote.toString()
        mine = ownName
        // This clears the notes of an earlier release so they never show under the new version
        // while the fetch is still running.
        notes = ""
        later = false
        phase = UpdatePhase.AVAILABLE

        // The notes are a bonus. A slow or failed fetch never blocks the notice itself.
        scope.launch {
            val body = notesOf(tagged)
            // Only paint notes if this is still the notice on screen.
            if (latest == remote.toString()) notes = body
        }
    }

    private suspend fun notesOf(tag: String): String {
        val feed = UpdateChecker.releaseFeed().getOrNull() ?: return ""
        return UpdateFeed.notes(feed, tag) ?: ""
    }

}
