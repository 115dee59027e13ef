package com.nx.android.game.input

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.sqrt

object PadHit {
    /**
     * Hit-test [ctrls] at point (x, y), with control geometry multiplied by
     * `scale`. Among the controls whose rounded-rect distance is within
     * their touch reach, returns the index of the one with the smallest
     * normalized distance, or -1 when none is hit.
     */
    fun at(ctrls: List<PadControl>, x: Float, y: Float, scale: Float): Int {
        var best = -1
        var bestD = Float.MAX_VALUE
        for (i in ctrls.indices) {
            val c = ctrls[i]
            val hw = c.hw * scale
            val hh = c.hh * scale
            val rr = c.r * scale
            val reach = c.reach * scale
            val dx = x - c.cx * scale
            val dy = y - c.cy * scale
            // signed distance to the rounded rect (negative = inside)
            val ax = abs(dx) - hw + rr
            val ay = abs(dy) - hh + rr
            val ox = max(ax, 0f)
            val oy = max(ay, 0f)
            val d = sqrt(ox * ox + oy * oy) + min(max(ax, ay), 0f) - rr
            val m = min(hw, hh)

            // Strict comparison, so a touch exactly at reach distance misses.
            if (d < reach) {
                // At the center d equals -m, so nd is 0 there. Strict < keeps the lower index on
                // ties.
                val nd = (d + m) / (m + reach) // 0 at center .. 1 at reach edge
                if (nd < bestD) { best = i; bestD = nd }
            }
        }
        return best
    }
}
