package com.nx.android.feature.environment

import android.content.Context
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import com.nx.android.MainActivity
import com.nx.android.core.storage.AppPaths
import com.nx.android.data.Env
import com.nx.android.data.PrefsStore
import com.nx.android.input.GamepadScan
import com.nx.android.stubs.AdbdStandIn
import com.nx.android.stubs.HttpStandIn
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The environment checklist from the chip, through the real MainActivity and the stand-ins. */
@RunWith(RobolectricTestRunner::class)
// Tall enough that the checklist and its dialogs need no scrolling under their fixed rows.
@Config(qualifiers = "w800dp-h1280dp")
class EnvChecklistTest {
    /**
     * The empty rule launches nothing itself; it finds the Compose content of whichever activity
     * Robolectric sets up.
     */
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    /**
     * The fields are nullable so that tearDown only stops what the running test actually started.
     */
    private var activity: ActivityController<MainActivity>? = null
    private var http: HttpStandIn? = null
    private var adbd: AdbdStandIn? = null

    @Before
    fun setUp() {
        Environment.getExternalStorageDirectory().mkdirs()
        // Marks onboarding as done, so the activity opens on the main screen with its chip rather
        // than on the guide.
        PrefsStore(ctx).put("ob.completed", true)
        PrefsStore(ctx).put(PrefsStore.OSS_NOTICE_SHOWN, true)
    }

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        GamepadScan.stop()
        http?.stop()
        adbd?.stop()
    }

    /**
     * With prepared, the environment is unpacked and its tools refreshed before launch, so the
     * checklist reads a ready tree; without it, the activity starts on whatever the fresh install
     * holds. Either way, the method returns with the checklist dialog open.
     */
    private fun checklist(prepared: Boolean) {
        // refreshTools stores the tools' build id, so the activity's own refresh at start finds the
        // tree current and leaves it in place while the checklist reads it.
        if (prepared) Env(ctx, AppPaths(ctx)).run { unpack { }; refreshTools() }
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Runs the work the activity posted during setup before the chip is looked up.
        shadowOf(Looper.getMainLooper()).idle()
        compose.onNodeWithText("Not ready").performClick()
        compose.onNodeWithText("Environment check").assertExists()
    }

    /**
     * Polls for up to 60 seconds for at least one node with the text; onAllNodes is used so that
     * no match means waiting longer rather than an assertion failure.
     */
    private fun waitFor(text: String) = compose.waitUntil(60_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    @Test
    fun reCheckShowsTheDoctorsRows() {
        checklist(prepared = true)
        compose.onNodeWithText("Re-check").performClick()
        waitFor("libdmplay.so and 4 hooks")
        compose.onNodeWithText("runtime").assertExists()
        compose.onNodeWithText("no profiles package imported").assertExists()
    }

    @Test
    fun theReleasesProfilesPackageIsCheckedThenImported() {
        val server = HttpStandIn().also { http = it }
        val pkg = File(server.site, "example-user/example-app/releases/download/v0.4.0-alpha03/nx2a-profiles-r1.zip")
        server.make()
        server.start()
        // Keeps the served bytes, so the package can be put back after the test corrupts it.
        val published = pkg.readBytes()
        checklist(prepared = true)
        compose.onNodeWithText("Manage").performScrollTo().performClick()

        // Another package under the name the app ships: its sha256 is not the one in profiles.json.
        pkg.appendBytes(byteArrayOf(0))
        compose.onNodeWithText("Update online").performClick()
        // One appended zero byte is enough to change the sha256, so the import is refused.
        waitFor("Update failed: the package is not the one this build made")

        pkg.writeBytes(published)
        compose.onNodeWithText("Update online").performClick()
        waitFor("2 profiles (r1)")
        val manifest = JSONObject(File(AppPaths(ctx).nxHome, "profiles/manifest.json").readText())
        // The imported manifest must carry the same sha256 as the profiles.json bundled in the
        // app's assets.
        assertEquals(JSONObject(ctx.assets.open("profiles.json").reader().readText()).getString("sha256"), manifest.getString("sha256"))
    }

    @Test
    fun aLocalPackageThatCannotBeReadIsAnsweredOnTheMainThread() {
        checklist(prepared = false)
        var onMain: Boolean? = null
        // A missing file cannot be read; the callback records true only when the import failed and
        // the callback runs on the main looper.
        activity!!.get().envCheck.importProfiles(File(ctx.filesDir, "missing.zip")) { ok, _ ->
            onMain = !ok && Looper.myLooper() == Looper.getMainLooper()
        }
        // Work posted to the Robolectric main looper runs only when the looper is idled, so each
        // poll idles it before checking whether the callback has run.
        compose.waitUntil(10_000) { shadowOf(Looper.getMainLooper()).idle(); onMain != null }
        // Comparing with true also fails when the callback never ran and onMain stayed null.
        assertEquals(true, onMain)
    }

    @Test
    fun thePhantomFixPairsWithAdbdAndLiftsTheLimitAfterAWrongCodeIsRefused() {
        val phone = AdbdStandIn().start().also { adbd = it }
        checklist(prepared = false)
        compose.onNodeWithText("Fix").performScrollTo().performClick()
        compose.onNodeWithText("Show manual steps").performScrollTo().performClick()
        val code = compose.onNode(hasSetTextAction() and hasText("Enter the code here"))
        code.performScrollTo().performTextInput(if (phone.code == "000000") "111111" else "000000")
        compose.onNode(hasSetTextAction() and hasText("Pairing port")).performScrollTo().performTextInput(phone.pairPort.toString())
        compose.onNodeWithText("Pair").performScrollTo().performClick()
        waitFor("Wrong pairing code.")

        // Replaces the wrong digits in place rather than appending to them.
        code.performScrollTo().performTextReplacement(phone.code)
        compose.onNodeWithText("Pair").performScrollTo().performClick()
        waitFor("The background process limit is off.")
        val values = phone.values()
        assertEquals("2147483647", values["device_config.activity_manager.max_phantom_processes"])
        assertEquals("false", values["settings.global.settings_enable_monitor_phantom_procs"])
        assertEquals("persistent", values["device_config.sync_disabled_for_tests"])
    }
}
