package com.nx.android.game.hud

/** Semantic color role of an overlay line. */
enum class HudRole { PLAIN, ACCENT, GOOD, WARN, BAD }
