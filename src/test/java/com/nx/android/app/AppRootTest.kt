/*
 * Drives the real MainActivity under Robolectric and checks its frame through Compose matchers:
 * the tab selected at start, a gamepad shoulder key switching tabs, the file picker handing back a
 * path, the crash dialog raised from a recorded process exit, and the one-time open-source notice.
 * Each test seeds prefs or system shadows first, then calls open, which waits for both the main
 * looper and Compose to go idle before any lookup.
 */
package com.nx.android.app

import android.app.ActivityManager
import android.app.ApplicationExitInfo
import android.content.Context
import android.hardware.input.InputManager
import android.os.Environment
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsNotSelected
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.nx.android.MainActivity
import com.nx.android.appstate.PlayerState
import com.nx.android.data.PrefsStore
import com.nx.android.input.GamepadScan
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowActivityManager
import org.robolectric.shadows.ShadowInputManager

/** The app's frame through the real MainActivity: tabs, tab keys, the file picker, crash and OSS dialogs. */
@RunWith(RobolectricTestRunner::class)
class AppRootTest {
    /**
     * An empty rule starts no activity of its own; open supplies one, so tests can seed state
     * before the activity is created.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The OSS test reads back through this instance what the app wrote, so the tests count on it
     * sharing data with the app.
     */
    private val prefs = PrefsStore(ctx)
    /**
     * Null until open runs, so tearDown skips closing for a test that never opened the activity.
     */
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        Environment.getExternalStorageDirectory().mkdirs()
        // Every test starts with both flags set; the OSS test clears its flag again before
        // opening.
        prefs.put("ob.completed", true)
        prefs.put(PrefsStore.OSS_NOTICE_SHOWN, true)
    }

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        GamepadScan.stop()
    }

    private fun open(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // setup has run create, start and resume; idling the main looper drains work they posted,
        // and waitForIdle lets Compose settle before nodes are looked up.
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        return activity!!.get()
    }

    /**
     * Both matchers must hold, so only the selectable tab matches, not other text with the same
     * label.
     */
    private fun tab(label: String) = compose.onNode(isSelectable() and hasText(label))

    @Test
    fun opensOnTheLibraryTab() {
        open()
        tab("Library").assertIsSelected()
        tab("Builds").assertIsNotSelected()
    }

    @Test
    fun theRightShoulderButtonSwitchesToBuilds() {
        // Registered before open with id 7, the id the key events below carry, so they come from a
        // known gamepad.
        val pad = InputDeviceBuilder.newBuilder()
            .setId(7).setName("Test Pad").setDescriptor("test-pad-7")
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        Shadow.extract<ShadowInputManager>(ctx.getSystemService(InputManager::class.java)).addInputDevice(pad)
        val main = open()
        for (action in intArrayOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
            // Scan code 311 is the one NavKeysTest maps to TabRight; a down and an up make one
            // full press.
            main.dispatchKeyEvent(KeyEvent(0, 0, action, KeyEvent.KEYCODE_BUTTON_R1, 0, 0, 7, 311, 0, InputDevice.SOURCE_GAMEPAD))
        }
        compose.waitForIdle()
        tab("Builds").assertIsSelected()
    }

    @Test
    fun aPickerRequestListsTheVolumeAndHandsBackThePickedFile() {
        val game = File(Environment.getExternalStorageDirectory(), "Alpha Quest.nsp").apply { writeText("x") }
        open()
        tab("Builds").performClick()
        compose.onNodeWithText("Start").performClick()
        // the internal volume is where the picker opens
        compose.onNodeWithText(game.parent!!).assertExists()
        compose.onNodeWithText(game.name).performClick()
        compose.onNodeWithText("Choose").performClick()
        compose.onNodeWithText(game.absolutePath).assertExists()
    }

    @Test
    fun aGameCrashShowsTheReportAndPortAgainOpensBuilds() {
        // The launch is recorded with start 1000, and the native crash of the :play process is
        // stamped 2000, after it.
        PlayerState(prefs).markLaunched("0100000000010000", "Alpha Quest")
        prefs.put("player.lastStart", "1000")
        val exit = ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder()
            .setProcessName("${ctx.packageName}:play").setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setTimestamp(2000).build()
        shadowOf(ctx.getSystemService(ActivityManager::class.java)).addApplicationExitInfo(exit)
        open()
        compose.onNodeWithText("The game crashed").assertExists()
        compose.onNodeWithText("Alpha Quest stopped unexpectedly", substring = true).assertExists()
        // nothing of that game is in the library to rebuild
        compose.onNodeWithText("Rebuild").assertIsNotEnabled()
        compose.onNodeWithText("Port again").performClick()
        compose.onNodeWithText("The game crashed").assertDoesNotExist()
        tab("Builds").assertIsSelected()
        // Port again also clears the recorded start to an empty string.
        assertEquals("", prefs.str("player.lastStart"))
    }

    @Test
    fun theOssNoticeShowsOnceAfterOnboarding() {
        prefs.put(PrefsStore.OSS_NOTICE_SHOWN, false)
        open()
        compose.onNodeWithText("Free and open source").assertExists()
        compose.onNodeWithText("Got it").performClick()
        compose.onNodeWithText("Free and open source").assertDoesNotExist()
        assertTrue(prefs.bool(PrefsStore.OSS_NOTICE_SHOWN))
    }
}
