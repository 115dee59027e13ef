/*
 * Tests PadLayout.parse and PadRouter.route under Robolectric against one hand-written layout of
 * four controls. route() scales finger positions from layout units by h = 1000 px and passes them,
 * with their pointer ids, to the router. The router writes button bits, stick values and
 * passed-through touches into the shared PadOutput. The router and the output keep state between
 * calls within a test, so each test sends down, move and up in order.
 */
package com.nx.android.game.input

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The pad's layout parsing and touch routing rules. */
@RunWith(RobolectricTestRunner::class)
class PadLayoutRouterTest {
    /**
     * The bare 7 in controls is not an object and is dropped, and button a's cx of 1.6 fits inside
     * w 1.7778 because both are measured in units of height.
     */
    private val layout = PadLayout.parse(
        """{"layout":"tablet","ver":3,"opacity":70,"w":1.7778,"h":1,"scale":1,"controls":[
          {"n":"a","k":"button","b":1,"cx":1.6,"cy":0.5,"hw":0.05,"hh":0.05,"r":0.05,"reach":0.01},
          {"n":"stick_l","k":"stick","cx":0.3,"cy":0.6,"hw":0.1,"hh":0.1,"r":0.1,"reach":0.05},
          7,
          {"n":"dpad","k":"dpad","cx":0.4,"cy":0.85,"hw":0.1,"hh":0.1,"r":0.02},
          {"n":"menu","k":"menu","cx":0.9,"cy":0.06,"hw":0.04,"hh":0.04,"r":0.04,"reach":0.01}]}""",
    )
    private val h = 1000f
    private val router = PadRouter()
    private val out = PadOutput()

    /**
     * Builds the parallel id, x and y arrays in the order MotionEvent uses; index is the pointer
     * the action refers to.
     */
    private fun route(action: Int, vararg fingers: Triple<Int, Float, Float>, index: Int = 0) = router.route(
        action, index, fingers.map { it.first }.toIntArray(), fingers.map { it.second * h }.toFloatArray(),
        fingers.map { it.third * h }.toFloatArray(), fingers.size, layout.controls, h, out,
    )

    @Test
    fun aLayoutParsesWithDefaultsAndSkipsNonObjects() {
        assertEquals(listOf("a", "stick_l", "dpad", "menu"), layout.controls.map { it.name })
        assertEquals(70, layout.opacity)
        // The JSON gives no s for control a, so the default of 1 applies.
        assertEquals(1f, layout.controls[0].s)
        assertEquals("button", PadLayout.parse("""{"controls":[{"n":"x"}]}""").controls[0].kind)
        // Without a controls array, nothing else of the layout is taken.
        assertEquals(PadLayout(), PadLayout.parse("""{"layout":"phone","opacity":10}"""))
    }

    @Test
    fun aButtonHeldThenLiftedSetsAndClearsItsBit() {
        // Finger 0 lands on the button's centre, at (1600, 500) px.
        route(PadRouter.ACTION_DOWN, Triple(0, 1.6f, 0.5f))
        assertEquals(1L, out.buttons)
        route(PadRouter.ACTION_UP, Triple(0, 1.6f, 0.5f))
        assertEquals(0L, out.buttons)
    }

    @Test
    fun aStickGrabsWhereTheFingerLandsAndReportsYUp() {
        // The stick centres on the landing point, so a move of 0.1 upward, equal to its radius,
        // gives full deflection: lx 0 and ly STICK_MAX, with y positive upward.
        route(PadRouter.ACTION_DOWN, Triple(1, 0.3f, 0.6f))
        route(PadRouter.ACTION_MOVE, Triple(1, 0.3f, 0.5f))
        assertEquals(0, out.lx)
        assertEquals(PadRouter.STICK_MAX, out.ly)
        assertEquals(0L, out.buttons)
    }

    @Test
    fun theDpadTakesTheOctantAndAMissIsAGhostTouch() {
        // The point 0.45 lies 0.05 right of the dpad's centre at 0.4, on the same height, which
        // falls in the right octant.
        route(PadRouter.ACTION_DOWN, Triple(2, 0.45f, 0.85f))
        assertEquals(PadRouter.DPAD_BITS["right"], out.buttons)
        // Finger 3 at (1.0, 0.9) hits no control, so it is passed through as a touch with y at 900
        // px.
        route(PadRouter.ACTION_POINTER_DOWN, Triple(2, 0.45f, 0.85f), Triple(3, 1.0f, 0.9f), index = 1)
        assertArrayEquals(intArrayOf(3), out.ids)
        assertEquals(900f, out.ys[0])
        // Cancel clears both the held bits and the passed-through touches.
        route(PadRouter.ACTION_CANCEL, Triple(2, 0.45f, 0.85f))
        assertEquals(0L, out.buttons)
        assertEquals(0, out.ids.size)
    }

    @Test
    fun theMenuIsATapUnlessDragged() {
        route(PadRouter.ACTION_DOWN, Triple(4, 0.9f, 0.06f))
        route(PadRouter.ACTION_UP, Triple(4, 0.9f, 0.06f))
        // takeMenuTap consumes the tap, returning true once and then false.
        assertTrue(router.takeMenuTap())
        assertFalse(router.takeMenuTap())
        route(PadRouter.ACTION_DOWN, Triple(5, 0.9f, 0.06f))
        assertTrue(router.menuMoved(0.9f * h, 0.2f * h, h))
        // Returns x as a fraction of the 1778 px width and y as a fraction of the height: 900 /
        // 1778 and 0.2.
        val (fx, fy) = router.menuPosition(0.9f * h, 0.2f * h, layout.controls[3], 1778f, h)
        assertEquals(0.9f * h / 1778f, fx, 1e-4f)
        assertEquals(0.2f, fy, 1e-4f)
        route(PadRouter.ACTION_UP, Triple(5, 0.9f, 0.2f))
        // A dragged menu touch leaves no tap to take on lift.
        assertFalse(router.takeMenuTap())
    }
}
