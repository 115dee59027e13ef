package com.nx.android.game.hud

/** What an overlay line renders with: text + semantic role the theme maps
 *  to a color. */
data class HudLine(val text: String, val role: HudRole)
