package com.nx.android.input

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.nx.android.input.ui.PadCenterController
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PadRulesTest {
    @Test
    fun buttonsMapByLayoutAndPrintedFaceThenByKeyCode() {
        val s = PadMapping.Scan
        // by position: the bottom button is b; by label it is a
        assertEquals("b", PadMapping.resolveButton(false, false, s.SOUTH, 0))
        assertEquals("a", PadMapping.resolveButton(true, false, s.SOUTH, 0))
        // the printed face only swaps the top/left pair
        assertEquals("y", PadMapping.resolveButton(false, false, s.WEST, 0))
        assertEquals("x", PadMapping.resolveButton(false, true, s.WEST, 0))
        assertEquals("x", PadMapping.resolveButton(true, false, s.WEST, 0))
        assertEquals("y", PadMapping.resolveButton(true, true, s.WEST, 0))
        assertEquals("zr", PadMapping.resolveButton(true, true, s.R2, 0))
        // a scan code outside the tables falls back to the key code; neither known gives null
        assertEquals("up", PadMapping.resolveButton(false, false, 544, PadMapping.Key.DPAD_UP))
        assertEquals("a", PadMapping.resolveButton(false, false, 0, PadMapping.Key.BUTTON_B))
        assertNull(PadMapping.resolveButton(false, false, 999, 1))
    }

    @Test
    fun theProbeTakesOnlyAKnownKeyOfTheSelectedPadAndSavesIt() {
        val dir = File(ApplicationProvider.getApplicationContext<Application>().cacheDir, "probe")
        dir.deleteRecursively()
        val store = PadProfileStore(File(dir, PadProfileStore.FILE_NAME))
        val pad = GamepadScan.Info(5, "Pad", false, "d", 1, 2, emptySet(), "device:k", true, "sig", null, false)
        val other = pad.copy(id = 6, profileKey = "device:o")
        val c = PadCenterController(store, devices = { listOf(pad, other) })
        c.devicesChanged(listOf(pad, other))
        assertEquals(5, c.selectedId)

        assertFalse(c.probeKey(5, 308, 100)) // not probing
        c.startProbe()
        assertFalse(c.probeKey(6, 308, 100)) // another pad
        assertFalse(c.probeKey(5, 304, 96)) // not a top/left button
        assertTrue(c.probing)
        assertTrue(c.probeKey(5, 308, 0))
        assertFalse(c.probing)
        assertTrue(store.load().profiles.getValue("device:k").printCoded)

        // without a scan code the key code decides; X means the pad reports positions
        c.startProbe()
        assertTrue(c.probeKey(5, 0, 99))
        assertFalse(store.load().profiles.getValue("device:k").printCoded)

        // choosing another pad ends a running probe
        c.startProbe()
        c.select(6)
        assertFalse(c.probing)
    }
}
