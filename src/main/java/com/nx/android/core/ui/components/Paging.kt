package com.nx.android.core.ui.components

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.rememberScrollState
import androidx.compose.runtime.Composable

/** The scroll state of a page's scrolling pane. */
@Composable
fun rememberPageScroll(): ScrollState = rememberScrollState()

/**
 * The entry [delta] places after [current], wrapping around both ends; a [current] not in the
 * list counts as the first entry.
 */
fun <T> List<T>.step(current: T, delta: Int): T {
    val i = indexOf(current).coerceAtLeast(0)
    return this[Math.floorMod(i + delta, size)]
}
