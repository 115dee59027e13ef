package com.nx.android.core.ui.nav

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberUpdatedState
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow

/** The navigation keys the Activity reads from gamepads, handed to the screen that has focus. */
object UiInput {
    private val flow = MutableSharedFlow<NavKey>(extraBufferCapacity = 16, onBufferOverflow = BufferOverflow.DROP_OLDEST)
    val keys: SharedFlow<NavKey> = flow

    /** Sends [key] to every active [OnNavKey]; with none listening it is dropped. */
    fun emit(key: NavKey) { flow.tryEmit(key) }
}

/** Calls [onKey] for each navigation key while [active]; only the focused screen passes true. */
@Composable
fun OnNavKey(active: Boolean, onKey: (NavKey) -> Unit) {
    val handler by rememberUpdatedState(onKey)
    LaunchedEffect(active) {
        if (active) UiInput.keys.collect { handler(it) }
    }
}
