package com.nx.android.feature.builds

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.nx.android.domain.GameInfo
import com.nx.android.domain.GameInspector

import java.io.File

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Reads a build's [GameInfo] in [scope]; only the result of the latest read is kept.
 */
internal class GameInfoReader(private val inspector: GameInspector, private val scope: CoroutineScope) {
    var info by mutableStateOf<GameInfo?>(null); private set
    var reading by mutableStateOf(false); private set
    var reads by mutableStateOf(0); private set
    /**
     * The path of the latest read, empty after [clear]. Volatile because a launched read checks it
     * on whatever thread runs the coroutine.
     */
    @Volatile var current: String = ""; private set
    private var job: Job? = null

    /**
     * Reads [file]'s metadata with [keys], cancelling any read still in progress.
     * A failed read leaves [info] null.
     */
    fun read(file: File, keys: String) {
        val path = file.absolutePath
        // Recorded before cancelling, so a read finishing in between sees a mismatch and drops its
        // result.
        current = path
        job?.cancel()
        // Clears the old value so the previous file's info is never shown while the new read runs.
        info = null
        reading = true
        job = scope.launch {
            // Any exception becomes null, so a failed read looks the same as a read that found
            // nothing.
            val result = runCatching { inspector.inspect(path, keys) }.getOrNull()
            // A newer read or clear() replaced this one, or it was cancelled: drop the result.
            if (path != current || !isActive) return@launch
            info = result
            reading = false
            // Counts every completed, current read, including ones that failed.
            reads++
        }
    }

    /** Cancels any read and forgets the current result. */
    fun clear() {
        // current changes before cancelling, so a read already finishing drops its result.
        current = ""; job?.cancel()
        info = null; reading = false
    }
}
