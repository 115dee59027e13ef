/*
 * Exercises the settings pages, the FAQ and the document provider end to end under Robolectric by
 * building the real MainActivity and tapping Compose nodes by their visible text. Each test first
 * seeds files under external storage or filesDir, sometimes starts an HttpStandIn server, and then
 * reaches a page through settings(). It checks the result through toasts, on-screen text, stored
 * preferences or files on disk. setUp stores the onboarding and notice flags before any activity
 * is built, and tearDown closes the activity, stops the gamepad scan and stops the server. The
 * waiting helpers poll for up to 20 000 ms because imports, downloads and checks finish away from
 * the test thread.
 */
package com.nx.android.feature.settings

import android.Manifest
import android.content.Context
import android.content.pm.ProviderInfo
import android.os.Environment
import android.os.Looper
import android.provider.DocumentsContract
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.nx.android.MainActivity
import com.nx.android.app.provider.NxFilesProvider
import com.nx.android.data.PrefsStore
import com.nx.android.input.GamepadScan
import com.nx.android.stubs.HttpStandIn
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.test.StandardTestDispatcher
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
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

/** Settings, drivers, storage, updates, FAQ and the file provider, through the real MainActivity. */
@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class SettingsScreenTest {
    // Effects resume on the test thread, as they would on the main thread.
    @get:Rule val compose = createEmptyComposeRule(effectContext = StandardTestDispatcher())

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PrefsStore(ctx)
    /**
     * A getter, so the path is read again on every access rather than captured once when the test
     * instance is built.
     */
    private val storage: File get() = Environment.getExternalStorageDirectory()
    /**
     * Stays null until open() runs, so tearDown skips the lifecycle calls for a test that never
     * built an activity.
     */
    private var activity: ActivityController<MainActivity>? = null
    /**
     * Set by server() so that tearDown can stop it; it stays null in tests that never start a
     * server.
     */
    private var http: HttpStandIn? = null

    /**
     * Runs before every test and ahead of open(), so both flags are already stored when the
     * activity is built.
     */
    @Before
    fun setUp() {
        prefs.put("ob.completed", true)
        prefs.put(PrefsStore.OSS_NOTICE_SHOWN, true)
    }

    @After
    fun tearDown() {
        // Takes the activity through pause, stop and destroy in lifecycle order; each ?. skips the
        // rest when nothing was opened.
        activity?.pause()?.stop()?.destroy()
        GamepadScan.stop()
        http?.stop()
    }

    /**
     * setup() drives create, start and resume, and idling the main looper afterwards runs whatever
     * startup posted before Compose is queried.
     */
    private fun open() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * With a null section the test stays on whatever Settings shows first; otherwise it also taps
     * the section's label.
     */
    private fun settings(section: String? = null) {
        open()
        compose.onNodeWithText("Settings").performClick()
        section?.let { compose.onNodeWithText(it).performClick() }
    }

    /**
     * The server is stored in http before make() and start() run, so tearDown still stops it if a
     * later step throws.
     */
    private fun server() = HttpStandIn().also { http = it; it.make(); it.start() }

    /**
     * Matches whole text only, not substrings, and throws a timeout once 20 000 ms pass without a
     * match.
     */
    private fun waitFor(text: String) = compose.waitUntil(20_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    private fun waitForToast(text: String) {
        // the work that toasts ends on the main looper, which only semantics reads otherwise run
        runCatching { compose.waitUntil(20_000) { shadowOf(Looper.getMainLooper()).idle(); ShadowToast.getTextOfLatestToast() == text } }
        // runCatching swallows the timeout, so a toast that never matches fails here and shows the
        // expected and actual text instead of a bare timeout.
        assertEquals(text, ShadowToast.getTextOfLatestToast())
    }

    /** Picks [file] in the file picker, which opens on the internal volume. */
    private fun pick(file: File) {
        // onFirst tolerates the name appearing on more than one node and takes the earliest one in
        // tree order.
        compose.onAllNodesWithText(file.name).onFirst().performClick()
        compose.onNodeWithText("Choose").performClick()
    }

    /**
     * Each pair becomes one entry holding the text as UTF-8; use closes the stream, which finishes
     * the archive before the file is returned.
     */
    private fun zip(name: String, vararg entries: Pair<String, String>) = File(storage, name).also { f ->
        ZipOutputStream(f.outputStream()).use { z ->
            entries.forEach { (path, text) -> z.putNextEntry(ZipEntry(path)); z.write(text.toByteArray()) }
        }
    }

    /**
     * Only clickable nodes match, so a heading or status line that shares the button's text is
     * never picked.
     */
    private fun button(text: String) = compose.onAllNodes(hasText(text) and hasClickAction()).onFirst()

    @Test
    fun pickedKeysAreStored() {
        val keys = File(storage, "switch-prod.keys").apply { writeText("header_key = 00\n") }
        settings()
        compose.onNodeWithText("Change").performClick()
        pick(keys)
        assertEquals(keys.path, PrefsStore(ctx).keys)
        compose.onNodeWithText(keys.path).assertExists()
    }

    @Test
    fun aFirmwareZipIsImportedWithItsCount() {
        // Two entries, which is where the "(2 files)" in the expected toast comes from.
        val fw = zip("fw.zip", "a.nca" to "one", "b.nca" to "two")
        settings()
        // Index 0 is the firmware Import in tree order; the cheats test below uses index 1 for the
        // second one.
        compose.onAllNodesWithText("Import")[0].performClick()
        pick(fw)
        waitForToast("Firmware imported from fw.zip (2 files).")
    }

    @Test
    fun aCheatsZipIsImportedAndCleared() {
        val cheats = zip("cheats.zip", "0100000000010000/cheats/0123456789ABCDEF.txt" to "[Infinite coins]\n04000000 00100000 0000270F\n")
        settings()
        compose.onAllNodesWithText("Import")[1].performClick()
        pick(cheats)
        // One top folder holding one file yields the summary "1 games · 1 files".
        waitFor("1 games · 1 files")
        assertTrue(File(ctx.filesDir, "cheats/0100000000010000/0123456789ABCDEF.txt").isFile)
        compose.onNodeWithText("Clear").performClick()
        compose.onNodeWithText("1 games · 1 files").assertDoesNotExist()
        // Clear removes the whole cheats folder, not just the files inside it.
        assertFalse(File(ctx.filesDir, "cheats").exists())
    }

    @Test
    fun theLanguageSwitchTurnsTheLabelsChinese() {
        settings("About")
        // System → 简体中文: the › right of the current value
        val value = compose.onNodeWithText("System").fetchSemanticsNode().boundsInRoot
        val clickable = compose.onAllNodes(hasClickAction())
        // Picks the first clickable whose left edge is at or right of the value's right edge and
        // whose bounds contain the value's centre moved to that node's own centre x, which means
        // the node sits on the same row to the right of System.
        clickable[clickable.fetchSemanticsNodes().indexOfFirst { it.boundsInRoot.left >= value.right && it.boundsInRoot.contains(value.center.copy(x = it.boundsInRoot.center.x)) }].performClick()
        compose.onNodeWithText("关于").assertExists()
        compose.onNodeWithText("About").assertDoesNotExist()
        // Besides relabelling the UI, the choice is persisted under the lang key as zh.
        assertEquals("zh", prefs.str("lang"))
    }

    @Test
    fun aDriverIsImportedDownloadedFromTheServerAndDeleted() {
        server()
        // The content is 64 zero bytes; after import the entry is listed as libextra, which is the
        // file name without .so.
        val so = File(storage, "libextra.so").apply { writeBytes(ByteArray(64)) }
        settings("GPU drivers")
        // the shipped stand-in was installed at start
        waitFor("Built-in")
        compose.onNodeWithText("Turnip Gen8 V39").assertExists()

        compose.onNodeWithText("Import").performClick()
        pick(so)
        waitFor("libextra")
        compose.onNodeWithText("Delete").performClick()
        waitForToast("Deleted libextra")
        compose.onNodeWithText("libextra").assertDoesNotExist()

        // The first clickable Download opens the list, and index 1 below then selects the second
        // clickable Download, which belongs to the second release.
        button("Download").performClick()
        // under the settings' own Download: the shipped release (installed), then 710 v4.6 (Switch)
        compose.onNodeWithText("Turnip 710 v4.6 (Switch)").assertExists()
        compose.onAllNodes(hasText("Download") and hasClickAction())[1].performClick()
        waitFor("Installed 710 720 & 722 v4.6-sw")
        // An installed release is stored under drivers/<release folder> in filesDir, with the
        // served library inside it.
        assertTrue(File(ctx.filesDir, "drivers/710_720_722_v4.6-sw/libvulkan_stub.so").isFile)
    }

    @Test
    fun storageIsMeasured() {
        // Writes a 2048-byte file in a ports folder, which measuring reports as 2 KB and lists
        // under unlinked files.
        File(ctx.filesDir, "ports/left-over/data.bin").apply { parentFile!!.mkdirs(); writeBytes(ByteArray(2048)) }
        settings("Storage")
        // The page may not offer a clickable Measure straight away, so the test waits until it
        // does before pressing it.
        compose.waitUntil(20_000) { compose.onAllNodes(hasText("Measure") and hasClickAction()).fetchSemanticsNodes().isNotEmpty() }
        button("Measure").performClick()
        waitFor("Total: 2 KB")
        compose.onNodeWithText("Unlinked files").assertExists()
        // Measuring also leaves its results in usage.json under filesDir.
        assertTrue(File(ctx.filesDir, "usage.json").isFile)
    }

    @Test
    fun theUpdateCheckFindsANewerReleaseOnTheServer() {
        // site is the server's folder on disk, and creating folders in it is how a release is
        // published below.
        val site = server().site
        settings("About")
        // the quiet check at start meets this build's own version: up to date; it is over before
        // the button asks again, so the two checks never race
        waitFor("You're up to date.")

        // Once this release folder exists on the site, the check reports it as newer than this
        // build.
        File(site, "nx2android/nx2androidX/releases/download/v0.4.0-alpha04").mkdirs()
        button("Check for updates").performClick()
        waitFor("Version 0.4.0-alpha04 is available")
        // the same finding opens the popup over the app, until postponed
        button("Later").performClick()
        // Postponing closes the popup, and the test waits until no node with Later remains.
        compose.waitUntil(20_000) { compose.onAllNodesWithText("Later").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun theFaqListsItsGroups() {
        // FAQ is opened straight from the main screen, without going through Settings.
        open()
        compose.onNodeWithText("FAQ").performClick()
        compose.onNodeWithText("Getting started").assertExists()
        compose.onNodeWithText("Files and storage").assertExists()
    }

    @Test
    fun theProviderListsAFileUntilTheSwitchTurnsItOff() {
        File(ctx.dataDir, "hello.txt").writeText("hi")
        val authority = "${ctx.packageName}.files"
        // as the manifest declares it
        val info = ProviderInfo().apply {
            this.authority = authority
            exported = true
            grantUriPermissions = true
            readPermission = Manifest.permission.MANAGE_DOCUMENTS
            writePermission = Manifest.permission.MANAGE_DOCUMENTS
        }
        // create(info) attaches the provider under this ProviderInfo, so contentResolver queries
        // for the authority are answered by it.
        Robolectric.buildContentProvider(NxFilesProvider::class.java).create(info)
        // Written as a lambda so the roots can be queried again after the switch; each call
        // returns a fresh cursor, which its caller closes.
        val roots = { ctx.contentResolver.query(DocumentsContract.buildRootsUri(authority), null, null, null)!! }
        // Reads the document id of the first root, which is then used to list that root's
        // children.
        val root = roots().use { it.moveToFirst(); it.getString(it.getColumnIndexOrThrow(DocumentsContract.Root.COLUMN_DOCUMENT_ID)) }
        val names = ctx.contentResolver.query(DocumentsContract.buildChildDocumentsUri(authority, root), null, null, null)!!.use {
            // generateSequence ends at the first null, which comes back once moveToNext moves past
            // the last row.
            generateSequence { if (it.moveToNext()) it.getString(it.getColumnIndexOrThrow(DocumentsContract.Document.COLUMN_DISPLAY_NAME)) else null }.toList()
        }
        assertTrue(names.toString(), "hello.txt" in names)

        settings("About")
        // onNode requires exactly one match, so the About page must have a single toggleable; it
        // is scrolled into view before the click.
        compose.onNode(isToggleable()).performScrollTo().performClick()
        // With the switch off, the provider returns a roots cursor with zero rows.
        assertEquals(0, roots().use { it.count })
    }
}
