/*
 * Walks a fresh install through the four-step first-run guide on a landscape screen: storage
 * access, preparing the environment, choosing prod.keys, then the finish. Storage access is faked
 * by setting the all-files-access app op, and free space by a registered StatFs. The test switches
 * the op between launch and resume to act out the system settings screen. It ends by relaunching
 * the activity to show that the guide is skipped once completed and that the keys path is kept in
 * preferences.
 */
package com.nx.android.feature.onboarding

import android.app.AppOpsManager
import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.nx.android.MainActivity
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowStatFs

/** The first-run guide through the real MainActivity, the guest stand-in doing the work. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class OnboardingTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * Reads the same shared preferences the activity writes, for the checks after the guide.
     */
    private val prefs = PrefsStore(ctx)
    private var activity: ActivityController<MainActivity>? = null

    /**
     * The shadow's StatFs blocks are 4096 bytes, so 1 shl 19 available blocks are 2 GiB, which the
     * first step shows as "2 GB free".
     */
    @Before
    fun setUp() {
        Environment.getExternalStorageDirectory().mkdirs()
        // Only the notice is marked as shown; onboarding is left unfinished so the guide opens.
        prefs.put(PrefsStore.OSS_NOTICE_SHOWN, true)
        // 2 GiB free where the guide measures.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 shl 20, 1 shl 19, 1 shl 19)
    }

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        GamepadScan.stop()
    }

    /**
     * Builds and resumes the activity, then runs the main looper's posted work before the first
     * lookup.
     */
    private fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** All-files access as the system screen leaves it. */
    private fun allFilesAccess(mode: Int) = shadowOf(ctx.getSystemService(AppOpsManager::class.java))
        .setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE, ctx.applicationInfo.uid, ctx.packageName, mode)

    private fun waitFor(text: String) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun aNewInstallWalksThroughTheGuideIntoTheLibraryAndIsNotAskedAgain() {
        // Access is denied at launch, so Continue starts disabled.
        allFilesAccess(AppOpsManager.MODE_ERRORED)
        open()
        compose.onNodeWithText("Step 1 of 4").assertExists()
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        // Access is granted on the system screen; back in the app the guide sees it.
        compose.onNodeWithText("Grant access").performClick()
        allFilesAccess(AppOpsManager.MODE_ALLOWED)
        // Pausing and resuming stands in for returning from the system screen, so the guide reads
        // the new mode.
        activity!!.pause().resume()
        compose.onNodeWithText("Access granted.").assertExists()
        compose.onNodeWithText("2 GB free").assertExists()
        compose.onNodeWithText("Continue").performClick()

        // The environment step keeps Continue disabled until the environment is prepared.
        compose.onNodeWithText("Continue").assertIsNotEnabled()
        compose.onNodeWithText("Prepare environment").performClick()
        waitFor("Environment ready")
        compose.onNodeWithText("Continue").assertIsEnabled().performClick()

        // prod.keys from the usual folder, where the picker opens; the guest's doctor checks it.
        File(Environment.getExternalStorageDirectory(), "switch/prod.keys").apply {
            parentFile!!.mkdirs()
            // The file holds one key line, which the guide reports as "1 keys".
            writeText("header_key = 00112233445566778899aabbccddeeff\n")
        }
        compose.onNodeWithText("Choose file").performClick()
        compose.onNodeWithText("prod.keys").performClick()
        compose.onNodeWithText("Choose").performClick()
        waitFor("1 keys in prod.keys")
        compose.onNodeWithText("Continue").performClick()

        compose.onNodeWithText("All set!").assertExists()
        compose.onNodeWithText("Open library").performClick()
        compose.onNodeWithText("Step 4 of 4").assertDoesNotExist()
        assertTrue(prefs.bool("ob.completed"))
        // The stored keys path is the full path of the chosen file.
        assertEquals(File(Environment.getExternalStorageDirectory(), "switch/prod.keys").path, prefs.str(PrefsStore.KEYS))

        // A full teardown and a new launch check that the completion flag survives in preferences.
        activity!!.pause().stop().destroy()
        open()
        // The library's Builds text appears straight away and no guide step is shown.
        assertTrue(compose.onAllNodesWithText("Builds").fetchSemanticsNodes().isNotEmpty())
        compose.onNodeWithText("Step 1 of 4").assertDoesNotExist()
    }
}
