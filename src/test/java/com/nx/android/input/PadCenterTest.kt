/*
 * Drives the real MainActivity under Robolectric with one gamepad registered in the shadow
 * InputManager, and checks the Pad Center screen through Compose test queries. setUp registers the
 * pad before each test, openPadCenter builds the activity and opens the screen, and tearDown shuts
 * down both the activity and GamepadScan. The tests cover three things: live feedback from a key
 * event sent through the activity, a layout and slider choice that is written to
 * pads/profiles.json and shown again after a full restart, and a profile file that cannot be
 * parsed being moved aside to a .bad file.
 */
package com.nx.android.input

import android.content.Context
import android.hardware.input.InputManager
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.test.core.app.ApplicationProvider
import com.nx.android.MainActivity
import com.nx.android.data.PrefsStore
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowInputEvent
import org.robolectric.shadows.ShadowInputManager
import org.robolectric.shadow.api.Shadow

/** The Pad Center through the real MainActivity, with a gamepad made for the purpose. */
@RunWith(RobolectricTestRunner::class)
class PadCenterTest {
    /**
     * An empty compose rule starts no activity of its own; openPadCenter builds MainActivity, and
     * this rule only queries its UI.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Nothing is deleted between tests, so tests rely on Robolectric giving each test a fresh
     * filesDir.
     */
    private val profiles = File(ctx.filesDir, "pads/profiles.json")
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        // a device has one shared storage; MainActivity asks whether it may manage it
        ShadowEnvironment.addExternalDir("emulated")
        // Written before any activity is built, so MainActivity already sees the value when it
        // starts.
        PrefsStore(ctx).put("ob.completed", true)
        // Id 7 must match the device id that key() puts in its events and passes to
        // InputDevice.getDevice.
        val pad = InputDeviceBuilder.newBuilder()
            .setId(7).setName("Test Pad").setDescriptor("test-pad-7").setVendorId(0x45e).setProductId(0x28e)
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)
            .addMotionRange(MotionEvent.AXIS_X, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
            .addMotionRange(MotionEvent.AXIS_Y, InputDevice.SOURCE_JOYSTICK, -1f, 1f, 0f, 0f, 0f)
            .build()
        // Without this registration, InputDevice.getDevice(7) finds nothing and no pad can be
        // counted for the "1 connected" entry.
        Shadow.extract<ShadowInputManager>(ctx.getSystemService(InputManager::class.java)).addInputDevice(pad)
    }

    @After
    fun tearDown() {
        // The safe calls let tearDown run even if a test never built the activity.
        activity?.pause()?.stop()?.destroy()
        // GamepadScan is stopped through its own name rather than through the activity, so it is
        // shut down here in addition to the activity.
        GamepadScan.stop()
    }

    private fun openPadCenter() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs the work that activity setup posted to the main looper before Compose is queried.
        shadowOf(Looper.getMainLooper()).idle()
        // The count text comes from the single pad registered in setUp, and clicking it opens the
        // Pad Center.
        compose.onNodeWithText("1 connected").performClick()
        compose.waitForIdle()
    }

    private fun key(action: Int) {
        // The key code is BUTTON_A, but the scan code is SOUTH. With the by-position layout,
        // PadMapping resolves SOUTH to "b" before it ever looks at the key code, so the screen
        // shows B.
        val event = KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_A, 0, 0, 7, PadMapping.Scan.SOUTH, 0, InputDevice.SOURCE_GAMEPAD)
        // Robolectric's events carry no device of their own
        Shadow.extract<ShadowInputEvent>(event).setDevice(InputDevice.getDevice(7))
        // Sent through the activity, so the event takes the same path as a real key press instead
        // of going straight to the screen.
        activity!!.get().dispatchKeyEvent(event)
        compose.waitForIdle()
    }

    @Test
    fun aConnectedPadIsListedAndShowsItsButtonsLive() {
        openPadCenter()
        compose.onNodeWithText("Physical controller").assertExists()
        compose.onNodeWithText("Press a button to test it.").assertExists()
        key(KeyEvent.ACTION_DOWN)
        // by position, the bottom button is B
        compose.onNodeWithText("Pressed: B").assertExists()
        key(KeyEvent.ACTION_UP)
        compose.onNodeWithText("Released").assertExists()
    }

    @Test
    fun layoutAndCalibrationAreSavedAndReadBackOnReload() {
        openPadCenter()
        // Choosing "By label" and then "By position" ends on the position layout, which the file
        // check below reads as labels = false.
        compose.onNodeWithText("By label").performScrollTo().performClick()
        compose.onNodeWithText("By position").performScrollTo().performClick()
        // Takes the first node that has a progress action, so the test depends on that first
        // slider being the one whose value is saved as calibration.deadzone; 0.3 is later shown as
        // "0.30".
        compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress))[0]
            .performScrollTo().performSemanticsAction(SemanticsActions.SetProgress) { it(0.3f) }
        compose.waitForIdle()

        // Only one pad is registered, so the first key under "pads" is that pad's profile,
        // whatever its key string is.
        val pad = JSONObject(profiles.readText()).getJSONObject("pads").let { it.getJSONObject(it.keys().next()) }
        assertFalse(pad.getBoolean("labels"))
        assertEquals(0.3, pad.getJSONObject("calibration").getDouble("deadzone"), 1e-4)
        assertTrue(File(profiles.path + ".bak").isFile)

        // A full shutdown and reopen forces the values to be read back from the file rather than
        // from memory.
        activity!!.pause().stop().destroy()
        GamepadScan.stop()
        openPadCenter()
        compose.onNodeWithText("By position").performScrollTo().assertIsSelected()
        compose.onNodeWithText("Custom profile").assertExists()
        compose.onNodeWithText("0.30").performScrollTo().assertExists()
    }

    @Test
    fun aDamagedProfileFileIsSetAside() {
        // The pads folder may not exist yet in a fresh filesDir, so it is created before the file
        // is written.
        profiles.parentFile!!.mkdirs()
        profiles.writeText("{damaged")
        openPadCenter()
        compose.onNodeWithText("The controller settings were damaged and have been reset.").assertExists()
        // The unparsable text is kept unchanged in the .bad file, and the original path is left
        // empty.
        assertEquals("{damaged", File(profiles.path + ".bad").readText())
        assertFalse(profiles.exists())
    }
}
