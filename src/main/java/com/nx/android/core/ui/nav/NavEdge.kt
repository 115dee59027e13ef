package com.nx.android.core.ui.nav

/**
 * Turns *analog / continuous* stick readings into discrete [NavKey] events
 * with edge detection, so console UIs get one event per push.
 *
 * Directions are resolved at [threshold], plus a latch so holding a direction
 * does not fire every frame.
 */
class NavEdge(
    private val threshold: Float = 0.6f,
) {
    private var last: NavKey? = null

    /**
     * Feeds a stick packet; returns a key only on **rising edge** (neutral →
     * direction, or a change of direction). Holding the same direction returns
     * null until the stick returns to neutral.
     */
    fun onAxis(x: Float, y: Float): NavKey? {
        val current = NavKeys.fromAxis(x, y, threshold)
        if (current == null) {
            // Clearing the latch on neutral lets the same direction fire again after a release.
            last = null
            return null
        }
        // Holding one direction across packets yields null, so one push gives one event.
        if (current == last) return null
        last = current
        return current
    }
}
