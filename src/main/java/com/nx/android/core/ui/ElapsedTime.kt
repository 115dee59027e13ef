package com.nx.android.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import kotlinx.coroutines.delay

/**
 * Seconds since [startedAt] (0 when the process has not started), ticking
 * once a second while it is running.
 */
@Composable
fun elapsedSecs(startedAt: Long): Long {
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    LaunchedEffect(startedAt) {
        // A new startedAt restarts this effect. With 0 the loop never runs, so nothing ticks.
        while (startedAt > 0) {
            delay(1_000)
            now.longValue = System.currentTimeMillis()
        }
    }
    // Clamped at 0 for a start stamp ahead of now. For example, 65_400 ms elapsed gives 65.
    return if (startedAt > 0) {
        ((now.longValue - startedAt) / 1_000).coerceAtLeast(0)
    } else {
        0
    }
}
