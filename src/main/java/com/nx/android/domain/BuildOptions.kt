package com.nx.android.domain

/**
 * Pure detail-screen build-options logic — testable without Android.
 *
 * The only knob handled here is **Experimental**: games marked
 * experimental get the toggle turned on in their config.
 */
internal object BuildOptions {
    /**
     * Return an updated [GameConfig] with [experimental] turned on, or
     * null when no change is needed: [info] is null, the game is not
     * experimental, or the config is already experimental. Pure: the
     * caller decides whether and how to persist it.
     */
    fun withExperimental(current: GameConfig, info: GameInfo?): GameConfig? =
        if (info?.experimental == true && !current.experimental) current.copy(experimental = true) else null
}
