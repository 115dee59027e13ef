package com.nx.android.feature.gamedetail

import android.content.Context
import com.nx.android.data.GameLog
import com.nx.android.data.LogBundle
import com.nx.android.data.SaveShare
import com.nx.android.domain.Ported
import java.io.File

/** Build the shareable game-log bundle (device text, game, session facts and the [target]'s pack)
 * into the packages directory; null when the pack has no logs yet. Any failure comes back as a failed [Result]. */
internal suspend fun shareGameLog(
    context: Context,
    game: String,
    facts: String,
    target: Ported,
): Result<File?> = runCatching {
    // Any exception from reading device text, resolving the packages directory or bundling becomes
    // a failed Result rather than propagating to the caller.
    GameLog.bundle(
        LogBundle.deviceText(context), game, facts, target.pack, SaveShare.packagesDir(context),
    )
}
