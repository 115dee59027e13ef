package com.nx.android.game.hud

import java.util.Locale

/** Derived readouts + the formatting/coloring layer of the in-emulation
 *  overlay: turns raw samples into display text/roles per the chosen fields. */
object HudData {
    const val FG_UNAVAILABLE = -1
    const val FG_OFF = 0
    const val FG_GENERATING = 1
    const val FG_ON = 2
    const val TEMP_WARN_C = 42f
    const val TEMP_BAD_C = 47f
    const val PLACEHOLDER = "\u2014"         // unknown/pending value

    /** Parse the leading numeric code of the frame-generation status string
     *  (text up to the first space). Null when absent or not numeric. */
    fun fgState(status: String?): Int? =
        status?.trim()?.substringBefore(' ')?.toIntOrNull()

    /** Rates over the elapsed window between two cumulative samples: game fps
     *  from game frames, presented fps from game + generated frames, and the
     *  average span length in ms. */
    fun stats(prev: HostSample?, cur: HostSample, elapsedMs: Long): FpsStats {
        // The first sample has no predecessor, and a non-positive window would divide by zero.
        // Both cases report all-null.
        if (prev == null || elapsedMs <= 0) return FpsStats(null, null, null)
        val dGame = cur.gameFrames - prev.gameFrames
        val dGen = cur.genFrames - prev.genFrames
        val dSpans = cur.spanCount - prev.spanCount
        val dSpanNs = cur.spanNs - prev.spanNs
        // A counter that did not advance or went backwards gives a delta of zero or less, which
        // becomes null rather than a zero or negative rate. Example: 120 game frames plus 120
        // generated over 2000 ms give 60.0 game fps and 120.0 presented fps.
        val gameFps = if (dGame > 0) dGame * 1000.0 / elapsedMs else null
        val presentedFps = if (dGame + dGen > 0) (dGame + dGen) * 1000.0 / elapsedMs else null
        // average span length in ms
        val frameMs = if (dSpans > 0 && dSpanNs > 0) dSpanNs / 1_000_000.0 / dSpans else null
        return FpsStats(gameFps, presentedFps, frameMs)
    }

    /**
     * Locale.ROOT keeps "." as the decimal separator whatever the device locale.
     */
    private fun num(format: String, vararg args: Any?): String = String.format(Locale.ROOT, format, *args)

    /** One line per enabled field (unknown → a placeholder; frame time is
     *  dropped while frame generation is active). Render order follows
     *  [HudField] declaration order regardless of the order of [fields]. */
    fun render(
        s: HudSample, fields: Set<HudField>,
        fahrenheit: Boolean = false, engineLabel: String? = null,
        chargingText: String = "charging"
    ): List<HudLine> {
        val fg = s.fgState
        val fgActive = fg == FG_GENERATING || fg == FG_ON
        val fgTag = when {
            fgActive -> engineLabel ?: "LSFG"
            // Any negative state, including FG_UNAVAILABLE, is tagged "no LSFG". FG_OFF or an
            // unparsed status gets no tag.
            fg != null && fg < 0 -> "no LSFG"
            else -> null
        }
        // Iterating entries rather than fields fixes the row order. Duplicates cannot occur
        // because fields is a set.
        return HudField.entries.mapNotNull { field ->
            if (field !in fields) return@mapNotNull null
            when (field) {
            HudField.FPS -> {
                val v = when {
                    // A null game rate shows the placeholder even when a presented rate exists.
                    // toInt truncates, so 59.9 shows as 59.
                    s.gameFps == null -> PLACEHOLDER
                    fgActive && s.presentedFps != null -> "$fgTag ${s.presentedFps.toInt()} fps"
                    else -> (if (fgTag != null) "$fgTag " else "") + "${s.gameFps.toInt()} fps"
                }
                HudLine(v, HudRole.ACCENT)
            }
            HudField.FRAME_TIME -> when {
                fgActive -> null  // dropped while frame generation is active
                else -> HudLine(s.frameMs?.let { num("%.1f ms", it) } ?: PLACEHOLDER,
                    HudRole.PLAIN)
            }
            HudField.CPU -> HudLine(
                s.cpuPercent?.let { num("CPU %.0f%%", it) } ?: "CPU $PLACEHOLDER", HudRole.PLAIN)
            HudField.GPU -> HudLine(
                s.gpuPercent?.let { num("GPU %.0f%%", it) } ?: "GPU $PLACEHOLDER", HudRole.PLAIN)
            HudField.APP_RAM -> HudLine(
                s.appRamMb?.let { num("RAM %d MB", it) } ?: "RAM $PLACEHOLDER", HudRole.PLAIN)
            HudField.SYS_RAM -> HudLine(
                if (s.sysRamUsedMb != null && s.sysRamTotalMb != null)
                    num("MEM %.1f/%.1f GB", s.sysRamUsedMb / 1024.0, s.sysRamTotalMb / 1024.0)
                else "MEM $PLACEHOLDER",
                HudRole.PLAIN)
            HudField.TEMP -> {
                val v = s.tempC?.let {
                    if (fahrenheit) num("%.1f\u00b0F", it * 9.0 / 5.0 + 32.0)
                    else num("%.1f\u00b0C", it)
                } ?: PLACEHOLDER
                // The role always uses Celsius thresholds, even when Fahrenheit is shown.
                HudLine(v, tempRole(s.tempC))
            }
            HudField.POWER -> {
                val cap = s.capacity
                val v = when {
                    // Charging takes precedence over a power reading, and a null capacity is
                    // omitted. Example: "charging 80%".
                    s.charging -> listOfNotNull(chargingText, cap?.let { "$it%" }).joinToString(" ")
                    s.powerW != null -> listOfNotNull(
                        num("%.1f W", s.powerW), cap?.let { "$it%" }).joinToString(" ")
                    cap != null -> "$cap%"
                    else -> PLACEHOLDER
                }
                HudLine(v, if (s.charging) HudRole.ACCENT else HudRole.PLAIN)
            }
            }
        }
    }

    /**
     * Thresholds are inclusive: 42.0 is WARN and 47.0 is BAD.
     */
    fun tempRole(c: Float?): HudRole = when {
        c == null -> HudRole.PLAIN
        c >= TEMP_BAD_C -> HudRole.BAD
        c >= TEMP_WARN_C -> HudRole.WARN
        else -> HudRole.GOOD
    }
}
