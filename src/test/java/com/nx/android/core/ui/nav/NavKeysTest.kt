/*
 * Checks how NavKeys maps key events and stick axes to NavKey values, its repeat throttle, and
 * NavEdge giving one key per stick push.
 */
package com.nx.android.core.ui.nav

import android.view.KeyEvent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** How gamepad keys and sticks become navigation keys. */
class NavKeysTest {
    @Test
    fun theButtonPositionDecidesBeforeItsLabel() {
        // a pad that labels its bottom button B still confirms with it
        assertEquals(NavKey.Confirm, NavKeys.fromKeyEvent(304, KeyEvent.KEYCODE_BUTTON_B))
        assertEquals(NavKey.Back, NavKeys.fromKeyEvent(305, KeyEvent.KEYCODE_BUTTON_A))
        // A scan code alone is enough: key code 0 still yields TabRight.
        assertEquals(NavKey.TabRight, NavKeys.fromKeyEvent(311, 0))
        // unknown scan codes fall back to the key code
        assertEquals(NavKey.Left, NavKeys.fromKeyEvent(0, KeyEvent.KEYCODE_DPAD_LEFT))
        assertEquals(NavKey.TabLeft, NavKeys.fromKeyEvent(0, KeyEvent.KEYCODE_BUTTON_L1))
        assertNull(NavKeys.fromKeyEvent(0, KeyEvent.KEYCODE_VOLUME_UP))
    }

    @Test
    fun aHeldKeyRepeatsOnlyNowAndThen() {
        assertTrue(NavKeys.repeatAllowed(0))
        // Of the repeat counts checked, only 0 and REPEAT_EVERY pass.
        assertFalse(NavKeys.repeatAllowed(1))
        assertFalse(NavKeys.repeatAllowed(NavKeys.REPEAT_EVERY - 1))
        assertTrue(NavKeys.repeatAllowed(NavKeys.REPEAT_EVERY))
    }

    @Test
    fun aStickPushGivesOneKeyInItsStrongerDirection() {
        // With threshold 0.6, neither 0.5 nor -0.5 reaches it; for 0.3, 0.7 only y does, positive
        // y being Down; for -0.9, -0.7 both do and the larger x gives Left.
        assertNull(NavKeys.fromAxis(0.5f, -0.5f, 0.6f))
        assertEquals(NavKey.Down, NavKeys.fromAxis(0.3f, 0.7f, 0.6f))
        assertEquals(NavKey.Left, NavKeys.fromAxis(-0.9f, -0.7f, 0.6f))
        val edge = NavEdge()
        assertEquals(NavKey.Up, edge.onAxis(0f, -1f))
        // A held push gives nothing more; only after a return to centre does the next push give Up
        // again.
        assertNull(edge.onAxis(0.1f, -0.9f))
        assertNull(edge.onAxis(0f, 0f))
        assertEquals(NavKey.Up, edge.onAxis(0f, -1f))
    }
}
