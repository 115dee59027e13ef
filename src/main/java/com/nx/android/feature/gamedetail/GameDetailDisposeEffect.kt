/*
 * Compose effect result that closes the viewed game when disposed.
 */
package com.nx.android.feature.gamedetail

import androidx.compose.runtime.DisposableEffectResult
import com.nx.android.domain.GameEntry

class GameDetailDisposeEffect(
    private val viewModel: GameDetailViewModel,
    private val entry: GameEntry,
) : DisposableEffectResult {
    override fun dispose() {
        // The view model is told only the title id.
        viewModel.close(entry.titleId)
    }
}
