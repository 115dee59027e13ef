package com.nx.android.data

/**
 * Persists the fg settings per title (lsfg on/mult/target/flow). Stored as
 * `fg.<titleid>.<field>` keys in the PrefsStore. Returns validated snapshots
 * (mult clamped 2..4, target at least 0, flow clamped) so callers never see
 * out-of-range values.
 */
class FrameGenSettings(private val prefs: PrefsStore, private val titleId: String) {

    private val base = "fg.${titleId.lowercase()}"

    /**
     * Missing or non-numeric values fall back to mult 2, target 0 and DEFAULT_FLOW, then get
     * clamped.
     */
    fun load(): FrameGenKnobs = FrameGenKnobs(
        on = prefs.bool("$base.on"),
        mult = FrameGenKnobs.clampMult(prefs.str("$base.mult").toIntOrNull() ?: 2),
        target = (prefs.str("$base.target").toIntOrNull() ?: 0).coerceAtLeast(0),
        flow = FrameGenKnobs.clampFlow(prefs.str("$base.flow").toIntOrNull() ?: FrameGenKnobs.DEFAULT_FLOW),
    )

    /**
     * Clamped on write too, so stored keys stay in range even if a snapshot was edited after load.
     */
    fun save(k: FrameGenKnobs) {
        prefs.put("$base.on", k.on)
        prefs.put("$base.mult", FrameGenKnobs.clampMult(k.mult).toString())
        prefs.put("$base.target", k.target.coerceAtLeast(0).toString())
        prefs.put("$base.flow", FrameGenKnobs.clampFlow(k.flow).toString())
    }
}
