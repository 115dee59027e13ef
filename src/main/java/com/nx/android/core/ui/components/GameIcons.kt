package com.nx.android.core.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import com.nx.android.data.GameIcon

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

/**
 * Decodes a game's icon off the main thread. A failed decode is retried up to
 * three attempts in total, one second apart; the state only changes on success.
 */
@Composable
fun rememberGameIcon(path: String?, maxSize: Int): State<ImageBitmap?> =
    produceState<ImageBitmap?>(initialValue = null, path) {
        // No path means no decode and no retries; the state stays null.
        if (path.isNullOrEmpty()) return@produceState
        repeat(3) { attempt ->
            val bitmap = withContext(Dispatchers.IO) {
                // A thrown exception counts as a failed attempt, like a null result.
                runCatching { GameIcon.decode(path, maxSize)?.asImageBitmap() }.getOrNull()
            }
            if (bitmap != null) {
                value = bitmap
                return@produceState
            }
            // No wait after the third attempt. A change of maxSize alone does not restart this.
            if (attempt < 2) delay(1_000)
        }
    }
