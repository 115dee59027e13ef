package com.nx.android.core.ui.nav

import android.view.KeyEvent
import com.nx.android.input.PadMapping.Scan
import kotlin.math.abs

/** Rules that turn gamepad input into [NavKey]s. */
object NavKeys {
    /** A held key repeats one navigation step on every this many platform repeats. */
    const val REPEAT_EVERY = 4

    /**
     * The key for a gamepad key event: by the scan code when it is a known button, else by the
     * key code; null for keys that do not navigate. Scan codes name the physical position, so the
     * bottom face button confirms and the right one goes back on every layout.
     */
    fun fromKeyEvent(scanCode: Int, keyCode: Int): NavKey? = when (scanCode) {
        Scan.SOUTH -> NavKey.Confirm
        Scan.EAST -> NavKey.Back
        Scan.L1 -> NavKey.TabLeft
        Scan.R1 -> NavKey.TabRight
        Scan.START -> NavKey.Menu
        else -> when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP -> NavKey.Up
            KeyEvent.KEYCODE_DPAD_DOWN -> NavKey.Down
            KeyEvent.KEYCODE_DPAD_LEFT -> NavKey.Left
            KeyEvent.KEYCODE_DPAD_RIGHT -> NavKey.Right
            KeyEvent.KEYCODE_BUTTON_A, KeyEvent.KEYCODE_DPAD_CENTER -> NavKey.Confirm
            KeyEvent.KEYCODE_BUTTON_B -> NavKey.Back
            KeyEvent.KEYCODE_BUTTON_START -> NavKey.Menu
            KeyEvent.KEYCODE_BUTTON_L1 -> NavKey.TabLeft
            KeyEvent.KEYCODE_BUTTON_R1 -> NavKey.TabRight
            else -> null
        }
    }

    /** The first press always counts; a held key only on every [REPEAT_EVERY]th repeat. */
    fun repeatAllowed(repeatCount: Int): Boolean = repeatCount == 0 || repeatCount % REPEAT_EVERY == 0

    /**
     * The direction of a stick or hat reading, or null while both axes stay under [threshold].
     * The axis pushed further wins; +y points down.
     */
    fun fromAxis(x: Float, y: Float, threshold: Float): NavKey? = when {
        abs(x) < threshold && abs(y) < threshold -> null
        abs(x) >= abs(y) -> if (x > 0) NavKey.Right else NavKey.Left
        else -> if (y > 0) NavKey.Down else NavKey.Up
    }
}
