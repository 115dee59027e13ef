/*
 * Unit tests for the pure helpers in HudData, run on the JVM without Robolectric. They cover
 * parsing the frame-generation status, deriving rates from two HostSample readings, and turning a
 * HudSample into labelled display lines with roles.
 */
package com.nx.android.game.hud

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** How the HUD reads the engine's counters and status, and what it shows of them. */
class HudDataTest {
    @Test
    fun theFrameGenStatusIsItsLeadingNumber() {
        // Leading spaces are skipped and only the first number is taken; text without a leading
        // number, and null, both give null.
        assertEquals(1, HudData.fgState(" 1 x2 target=0 flow=50"))
        assertEquals(-1, HudData.fgState("-1"))
        assertNull(HudData.fgState("on"))
        assertNull(HudData.fgState(null))
    }

    @Test
    fun ratesComeFromCounterDeltasOverTheWindow() {
        val prev = HostSample(100, 0, 1_000_000_000, 100, 16_666_667)
        val cur = HostSample(220, 120, 3_000_000_000, 220, 16_666_667)
        // Each counter except the last rose by 120 over a 2000 ms window, so the frame time is
        // 2000 / 120 ms, about 16.7; a missing previous sample or an identical one gives all
        // nulls.
        assertEquals(FpsStats(60.0, 120.0, 2000.0 / 120), HudData.stats(prev, cur, 2000))
        assertEquals(FpsStats(null, null, null), HudData.stats(null, cur, 2000))
        assertEquals(FpsStats(null, null, null), HudData.stats(cur, cur, 1000))
    }

    @Test
    fun whileGeneratingFpsIsThePresentedRateAndFrameTimeIsDropped() {
        val s = HudSample(gameFps = 30.0, presentedFps = 59.9, frameMs = 33.3, fgState = HudData.FG_GENERATING,
            sysRamUsedMb = 3072, sysRamTotalMb = 8192, tempC = 47f)
        val lines = HudData.render(s, setOf(HudField.TEMP, HudField.FPS, HudField.FRAME_TIME, HudField.SYS_RAM),
            engineLabel = "LSFG 2x")
        // Lines follow the renderer's own field order rather than the set's, where TEMP came
        // first; 59.9 is truncated to 59, frame time is left out, and 3072/8192 MB become 3.0/8.0
        // GB.
        assertEquals(listOf("LSFG 2x 59 fps", "MEM 3.0/8.0 GB", "47.0\u00b0C"), lines.map { it.text })
        // A temperature of 47 °C is given the BAD role.
        assertEquals(HudRole.BAD, lines.last().role)
        // With fgState -1 the line shows the game's own rate, 30 fps, under a different prefix.
        assertEquals("no LSFG 30 fps", HudData.render(s.copy(fgState = -1), setOf(HudField.FPS))[0].text)
    }
}
