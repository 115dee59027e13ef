package com.nx.android.game.input

/**
 * Geometry is in layout units; PadHit multiplies center, extents, radius and reach by the layout
 * scale.
 */
data class PadControl(
    val name: String,       // control name
    val kind: String,       // "button" | "stick" | "menu" | "dpad"
    val btn: Long,          // button mask
    val cx: Float, val cy: Float, // center
    val hw: Float, val hh: Float, // half-extents
    val r: Float, val reach: Float, // rect corner radius, touch-reach radius
    val s: Float,           // size multiplier
    val hidden: Boolean = false,
) {
    /** Menu button. */
    val isMenu: Boolean get() = kind == "menu"

    /** Joystick. */
    val isStick: Boolean get() = kind == "stick"

    /** D-pad. */
    val isDpad: Boolean get() = kind == "dpad"

    /** Smaller of the two half-extents. */
    val m: Float get() = minOf(hw, hh)
}
