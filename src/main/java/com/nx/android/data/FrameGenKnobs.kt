package com.nx.android.data

/** A validated snapshot of the fg settings (titleid-specific, in-launch mutable). */
data class FrameGenKnobs(
    var on: Boolean,
    /** LSFG multiplier (2..4); clamped via [clampMult]. */
    var mult: Int,
    /** Target generated fps; 0 = none. */
    var target: Int,
    /** LSFG flow percent (0/25/50/75/100). */
    var flow: Int,
) {
    /**
     * Env-line convention carried on ExecLine. Only emit DM_LSFG* when on; the
     * DLL path is emitted independently.
     */
    fun envLines(dllPath: String?): Array<String> = buildList {
        if (on) {
            // Clamp again at emit time because the fields are mutable. For example, mult 7 emits 4
            // and flow 10 emits 25.
            val m = clampMult(mult); val f = clampFlow(flow); val tg = target.coerceAtLeast(0)
            addAll(listOf("DM_LSFG=1", "DM_LSFG_MULT=$m", "DM_LSFG_TARGET=$tg", "DM_LSFG_FLOW=$f"))
        }
        // The DLL path is emitted even when frame generation is off.
        if (dllPath != null) add("DM_LSFG_DLL=$dllPath")
    }.toTypedArray()

    companion object {
        val MULTS = intArrayOf(2,3,4); val TARGETS = intArrayOf(0, 60, 90, 120)
        /** Default flow percent. */
        const val DEFAULT_FLOW = 50
        val FLOWS = intArrayOf(0, 25, 50, 75, 100)
        fun clampMult(v: Int) = if (v < 2) 2 else if (v > 4) 4 else v
        // Values 1..24 are raised to 25. In-range values such as 60 pass through and are not
        // snapped to FLOWS.
        fun clampFlow(v: Int) = when { v <= 0 -> 0; v < 25 -> 25; v > 100 -> 100; else -> v }
    }
}
