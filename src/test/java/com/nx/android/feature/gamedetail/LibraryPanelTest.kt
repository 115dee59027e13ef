/*
 * Exercises the library tab and the game panel through a running MainActivity, using a hand-built
 * pack in the ports folder and a RomFS in a per-title workspace. pack() writes the files, start()
 * seeds preferences and launches the app, and openPanel() waits for the tile and opens its panel.
 * Tests then click through Compose and check files, toasts and started intents. Document pickers
 * are answered with answer(), and content URIs are backed by a cache file through the shadow
 * content resolver. A few tests call LibraryLogic, the library state and planRemoval directly
 * instead of going through the UI.
 */
package com.nx.android.feature.gamedetail

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.nx.android.MainActivity
import com.nx.android.data.PrefsStore
import com.nx.android.domain.GameCleanup
import com.nx.android.domain.LaunchDecision
import com.nx.android.domain.LibraryLogic
import com.nx.android.game.GameActivity
import com.nx.android.input.GamepadScan
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowToast

/** The library tab and the game panel, driven through the running app with hand-made packs. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h800dp")
class LibraryPanelTest {
    // Effects resume on the test thread, as they would on the main thread, not on the worker that ended a withContext.
    @get:Rule val rule = createEmptyComposeRule(effectContext = StandardTestDispatcher())
    /**
     * Declared as a getter, so each use asks ApplicationProvider afresh.
     */
    private val ctx: Context get() = ApplicationProvider.getApplicationContext()
    private val tid = "0100ABCD00010000"
    /**
     * The workspace is work/<title id>_build under filesDir; the pack's romfs_at points into it,
     * and the removal test expects it as the WORKSPACE target.
     */
    private val workspace get() = File(ctx.filesDir, "work/${tid}_build")

    /** A pack as the porter leaves it in the ports folder, its RomFS in the workspace. */
    private fun pack(): File {
        val romfs = File(workspace, "romfs").apply { mkdirs() }
        File(romfs, "data.bin").writeText("romfs")
        val pack = File(ctx.filesDir, "ports/Alpha Quest-data")
        File(pack, "host").mkdirs()
        File(pack, "saves").mkdirs()
        File(pack, "host/libdmplay.so").writeText("so")
        // romfs_at is written as an absolute path into the workspace, and host is a path relative
        // to the pack folder.
        File(pack, "nx2a-data.json").writeText(
            """{"title_id":"$tid","name":"Alpha Quest","host":"host/libdmplay.so","player_api_revision":8,""" +
                """"romfs_at":"${romfs.absolutePath}"}""",
        )
        // The line starting with # is a comment; each other line holds a tag and the label the
        // panel shows, here English and Japanese.
        File(pack, "languages.txt").writeText("# tag:label\nen-US:English\nja:Japanese\n")
        // The pack starts on en-US; the language test expects it to become ja.
        File(pack, "env.txt").writeText("DM_LANG=en-US\n")
        return pack
    }

    /** Starts the app past onboarding, its update check pointed at a closed port of this machine. */
    private fun start(): MainActivity {
        // commit writes synchronously, so the activity built next already reads onboarding as done
        // and the server base as replaced.
        ctx.getSharedPreferences(PrefsStore.NAME, Context.MODE_PRIVATE).edit()
            .putBoolean("ob.completed", true).putBoolean(PrefsStore.OSS_NOTICE_SHOWN, true)
            .putString(PrefsStore.SERVER_BASE, "http://127.0.0.1:9").commit()
        ShadowEnvironment.addExternalDir("emulated")
        // Keeps the controller in app so tearDown can pause, stop and destroy it.
        return Robolectric.buildActivity(MainActivity::class.java).setup().also { app = it }.get()
    }

    private var app: ActivityController<MainActivity>? = null

    @After
    fun tearDown() {
        app?.pause()?.stop()?.destroy()
        GamepadScan.stop()
    }

    /**
     * Waits up to 10 seconds; waitUntil throws if the condition still fails by then.
     */
    private fun until(what: () -> Boolean) = rule.waitUntil(10_000) { what() }
    /**
     * Counts matches instead of asserting exactly one, so it answers false while the text is
     * absent.
     */
    private fun shown(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    private fun click(text: String) = rule.onNodeWithText(text).performClick()
    /**
     * Only the latest toast is checked, so a toast replaced by a later one between polls is
     * missed.
     */
    private fun toasted(text: String) = until { ShadowToast.getTextOfLatestToast() == text }

    private fun openPanel(): MainActivity = start().also {
        until { shown("Alpha Quest") }
        click("A") // the tile of the hero
        until { shown("Manage") }
    }

    /** Answers the document picker the panel opened with [uri]. */
    private fun answer(a: Activity, uri: Uri) {
        // Takes the pending activity-for-result request off the shadow's queue, so each picker the
        // panel opens needs its own answer.
        val asked = shadowOf(a).nextStartedActivityForResult
        shadowOf(a).receiveResult(asked.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun aPackInThePortsFolderShowsAsATile() {
        pack()
        start()
        until { shown("Alpha Quest") }
        rule.onNodeWithText("A").assertExists()
    }

    @Test
    fun runStartsTheGameWithThePack() {
        val p = pack()
        val a = start()
        until { shown("Alpha Quest") }
        click("Run")
        val game = shadowOf(a).nextStartedActivity
        assertEquals(GameActivity::class.java.name, game.component?.className)
        assertEquals(p.absolutePath, game.getStringExtra("pack"))
        assertEquals(tid, game.getStringExtra("title_id"))
        assertEquals("Alpha Quest", game.getStringExtra("name"))
    }

    @Test
    fun pickingALanguageWritesItToThePack() {
        val p = pack()
        openPanel()
        until { shown("English") }
        rule.onNodeWithText("English").performScrollTo().performClick()
        click("Japanese")
        until { File(p, "env.txt").readText().contains("DM_LANG=ja") }
    }

    @Test
    fun savesBackedUpThenRestoredComeBack() {
        pack()
        val saves = File(ctx.filesDir, "save/$tid").apply { mkdirs() }
        File(saves, "slot.bin").writeText("level 3")
        val zip = File(ctx.cacheDir, "backup.zip")
        val uri = Uri.parse("content://docs/backup.zip")
        val a = openPanel()
        // Writes to the URI land in the cache zip, and each read opens a new stream on it, so the
        // same URI serves the export and then the import.
        shadowOf(ctx.contentResolver).registerOutputStream(uri, FileOutputStream(zip))
        shadowOf(ctx.contentResolver).registerInputStreamSupplier(uri) { FileInputStream(zip) }

        rule.onNodeWithText("Export saves").performScrollTo().performClick()
        answer(a, uri)
        toasted("Saves exported.")
        // The save changes after the export, so only a real restore brings back "level 3".
        File(saves, "slot.bin").writeText("level 9")
        rule.onNodeWithText("Import saves").performScrollTo().performClick()
        answer(a, uri)
        // Confirms the import in the dialog the panel shows after the file is picked.
        click("Import")
        toasted("Saves imported.")
        assertEquals("level 3", File(saves, "slot.bin").readText())
    }

    @Test
    fun moveAndExportCopyThePack() {
        val p = pack()
        // The folder picker lists the external storage root, where this folder is the one the test
        // picks.
        val exports = File(Environment.getExternalStorageDirectory(), "exports").apply { mkdirs() }
        val a = openPanel()
        click("Manage")
        click("Export pack")
        click("exports")
        click("Use this folder")
        until { ShadowToast.getTextOfLatestToast()?.startsWith("Pack exported to") == true }
        // single() fails unless the export left exactly one entry in the folder.
        val copy = exports.listFiles()!!.single()
        assertTrue(File(copy, "nx2a-data.json").isFile && File(copy, "host/libdmplay.so").isFile)

        // The panel offers a move only towards a card; the state it calls moves the folder anywhere.
        val card = File(ctx.getExternalFilesDir(null), "ports")
        // A copy of the pack already there keeps its saves when a move fails part way (a link to
        // nothing cannot be copied), and the next move takes them in.
        val kept = File(card, "${p.name}/saves/slot.bin").apply { parentFile!!.mkdirs(); writeText("kept") }
        val link = Files.createSymbolicLink(File(p, "host/gone.so").toPath(), File(p, "host/none.so").toPath())
        // Calls the library state directly with the card folder as the target; the dangling link
        // makes this first move fail.
        assertFalse(a.library.movePack(a.library.games.single(), card).ok)
        assertEquals("kept", kept.readText())
        Files.delete(link)
        // With the link gone, the same move succeeds.
        assertTrue(a.library.movePack(a.library.games.single(), card).ok)
        assertTrue(File(card, "${p.name}/host/libdmplay.so").isFile)
        assertEquals("kept", kept.readText())
        // A successful move leaves nothing at the old path.
        assertFalse(p.exists())
    }

    @Test
    fun removeDeletesThePackAndItsTile() {
        val p = pack()
        openPanel()
        click("Manage")
        // The first Delete opens the confirmation; the second click below is the confirmation's
        // button.
        click("Delete")
        until { shown("Delete this game?") }
        click("Delete")
        toasted("Game deleted.")
        assertFalse(p.exists())
        until { shown("No games yet") }
    }

    @Test
    fun aBadPortablePackShowsWhy() {
        // The folder is empty, so importing it finds no manifest.
        File(Environment.getExternalStorageDirectory(), "badpack").mkdirs()
        start()
        until { shown("Import pack") }
        click("Import pack")
        click("badpack")
        click("Use this folder")
        toasted("The folder has no pack manifest.")
    }

    @Test
    fun launchStartsResumesOrRefuses() {
        // With the first argument false, the result is START even for a different title; with
        // true, the same id in another letter case resumes and a different id is refused.
        assertEquals(LaunchDecision.START, LibraryLogic.launchDecision(false, tid, "0100000000020000"))
        assertEquals(LaunchDecision.RESUME, LibraryLogic.launchDecision(true, tid.lowercase(), tid))
        assertEquals(LaunchDecision.REFUSE, LibraryLogic.launchDecision(true, tid, "0100000000020000"))
    }

    @Test
    fun eachRemovalPlansItsOwnFiles() {
        val p = pack()
        val lib = start().library
        // The library lists packs asynchronously, so the pack may not be in games yet when start
        // returns.
        until { lib.games.isNotEmpty() }
        val e = lib.games.single()
        runBlocking {
            // CACHE plans only the workspace and reports it in use, DELETE plans both the pack and
            // the workspace, and FORGET plans no files.
            val cache = planRemoval(Removal.CACHE, lib, e)
            assertEquals(listOf(GameCleanup.Target(workspace, GameCleanup.Kind.WORKSPACE)), cache.targets)
            assertTrue(cache.workspaceInUse)
            val delete = planRemoval(Removal.DELETE, lib, e).targets
            assertTrue(GameCleanup.Target(p, GameCleanup.Kind.PACK) in delete)
            assertTrue(GameCleanup.Target(workspace, GameCleanup.Kind.WORKSPACE) in delete)
            assertTrue(planRemoval(Removal.FORGET, lib, e).targets.isEmpty())
        }
    }
}
