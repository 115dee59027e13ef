package com.nx.android.game.input

import kotlin.math.max
import kotlin.math.min

internal const val PAD_SIZE_MIN = 0.5f
internal const val PAD_SIZE_MAX = 2f

/**
 * Clamp a dragged center on one axis so a shape with half-extent `half`
 * stays inside [0, extent]. If the shape is wider than the extent it is
 * centered instead.
 */
internal fun padDragPos(p: Float, half: Float, extent: Float): Float {
    // Capping h makes both bounds meet at extent/2 when the shape is too wide.
    val h = minOf(half, extent / 2f)
    return min(max(p, h), extent - h)
}

/**
 * Resize [c] to `size`, placing it at (cx, cy): half-extents and corner
 * radius scale uniformly, and the touch reach is recomputed.
 */
internal fun padResized(
    c: PadControl,
    size: Float,
    scale: Float,
    cx: Float = c.cx,
    cy: Float = c.cy,
): PadControl {
    // Resizing is relative to the current size, so s=1.5 resized to 0.75 halves the extents. A
    // non-positive s counts as 1.
    val rel = size / (if (c.s > 0f) c.s else 1f)
    val nhw = c.hw * rel
    val nhh = c.hh * rel
    val nm = minOf(nhw, nhh)
    // For buttons, half-size plus reach is at least 0.045*scale, and reach is never below a
    // quarter of the half-size.
    val nreach = when (c.kind) {
        "button", "menu" -> maxOf(nm * 0.25f, 0.045f * scale - nm)
        else -> nm * 0.5f
    }
    return c.copy(cx = cx, cy = cy, hw = nhw, hh = nhh, r = c.r * rel, reach = nreach, s = size)
}
