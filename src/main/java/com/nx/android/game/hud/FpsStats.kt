package com.nx.android.game.hud

/** Game and presented (game + generated) rates in fps and average frame
 *  span in ms; null where no data was available. */
data class FpsStats(val gameFps: Double?, val presentedFps: Double?, val frameMs: Double?)
