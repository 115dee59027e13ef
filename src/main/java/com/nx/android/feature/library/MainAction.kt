/*
 * Maps a game's status to its primary action, and each action to a localized label; exhaustive
 * whens make new enum values fail compilation until handled here.
 */
package com.nx.android.feature.library

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nx.android.R
import com.nx.android.domain.GameStatus

/** The three primary actions for a game. */
enum class MainAction { RUN, BUILD, VIEW_BUILD }

fun mainActionOf(status: GameStatus): MainAction = when (status) {
    GameStatus.DONE -> MainAction.RUN
    // A porting game opens its builds instead of starting another.
    GameStatus.PORTING -> MainAction.VIEW_BUILD
    GameStatus.NOT_PORTED -> MainAction.BUILD
}

@Composable
fun mainActionLabel(action: MainAction): String = when (action) {
    MainAction.VIEW_BUILD -> stringResource(R.string.lib_view_builds)
    MainAction.RUN -> stringResource(R.string.set_run_onboarding)
    MainAction.BUILD -> stringResource(R.string.common_build)
}
