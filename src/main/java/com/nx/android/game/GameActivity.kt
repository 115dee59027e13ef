package com.nx.android.game

import android.view.KeyEvent
import com.nx.android.data.CheatRepo
import com.nx.android.data.RuntimeLibraries
import com.nx.android.domain.Ported
import java.io.File

/**
 * Volume keys (up, down, mute) stay with the system; every other key is
 * forwarded to the game.
 */
fun forwardsKeyToGame(keyCode: Int) =
    keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
        keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
        keyCode != KeyEvent.KEYCODE_VOLUME_MUTE


internal fun downloadResult(tid: String, build: String, dir: File): Result<File> =
    CheatRepo.download(tid, build, dir)

internal fun prepareRuntimeCopy(ported: Ported, dir: File) {
    RuntimeLibraries.copyForLaunch(ported, dir)
}

/**
 * On success starts the game on the current activity unless the start was
 * already claimed, otherwise marks preparation as ready; on failure records
 * the failure and its reason.
 */
internal fun applyPrepareOutcome(outcome: GameActivity.PrepareOutcome) {
    if (outcome.ok) {
        // Stored first so it is set whichever branch follows.
        GameActivity.preparedHostPath = outcome.hostPath
        val a = GameActivity.currentInstance.get()
        // startClaimed keeps startGame to one call; without a live activity, or if already
        // claimed, only READY is set and preparedHostPath holds the path.
        if (a != null && !GameActivity.startClaimed) {
            GameActivity.startClaimed = true; a.startGame(outcome.hostPath)
        } else GameActivity.preparePhase = PreparePhase.READY
    } else {
        GameActivity.preparePhase = PreparePhase.FAILED
        GameActivity.prepareReason = outcome.reason
    }
}
