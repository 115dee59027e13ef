package com.nx.android.feature.builds

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Environment
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isSelectable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.nx.android.MainActivity
import com.nx.android.PortService
import com.nx.android.data.PrefsStore
import com.nx.android.domain.GameConfig
import com.nx.android.domain.porting.PortPhase
import com.nx.android.input.GamepadScan
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import java.util.zip.ZipFile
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

/** The builds tab through the real MainActivity: porting a game, stopping a port, a build's log. */
@RunWith(RobolectricTestRunner::class)
class BuildsTabTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    private val keys = File(ctx.filesDir, "keys/prod.keys")
    private var activity: ActivityController<MainActivity>? = null

    @Before
    fun setUp() {
        Environment.getExternalStorageDirectory().mkdirs()
        val prefs = PrefsStore(ctx)
        prefs.put("ob.completed", true)
        prefs.put(PrefsStore.OSS_NOTICE_SHOWN, true)
        keys.parentFile!!.mkdirs()
        keys.writeText("header_key = 00112233445566778899aabbccddeeff\n")
    }

    @After
    fun tearDown() {
        activity?.pause()?.stop()?.destroy()
        GamepadScan.stop()
    }

    private fun open(): MainActivity {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup()
        shadowOf(Looper.getMainLooper()).idle()
        compose.waitForIdle()
        return activity!!.get()
    }

    private fun has(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /** Lets the main thread, the composition's clock and the app's threads run until [ok]. */
    private fun waitFor(what: String, ok: () -> Boolean) {
        val end = System.currentTimeMillis() + 60_000
        while (!ok()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            compose.mainClock.advanceTimeBy(100)
            Thread.sleep(20)
        }
    }

    /** Runs the service the app asked to start, as the system would. */
    private fun startedService() =
        Robolectric.buildService(PortService::class.java, shadowOf(ctx as Application).nextStartedService).create().startCommand(0, 1)

    @Test
    fun aGameChosenOnTheBuildsTabIsPortedIntoTheLibrary() {
        val game = madeGame(File(ctx.filesDir, "games/Test Game.nsp"))
        val main = open()
        main.prefs.writeKeys(keys.absolutePath)
        main.library.buildsTarget = game
        compose.onNode(isSelectable() and hasText("Builds")).performClick()
        // chosen before the tools are unpacked, the game is read once they are
        compose.waitForIdle()
        waitFor("the failed first read") { !has("Reading") }
        assertFalse(has("Test Game · $TITLE_ID"))
        main.environmentSetup.unpack {}
        main.envCheck.refresh()
        // the guest's inspect reads the name and title id from the file
        waitFor("the game info") { has("Test Game · $TITLE_ID") }
        compose.onNodeWithText("Port").performScrollTo().performClick()
        startedService()
        waitFor("the port to end") { !main.port.running }

        assertEquals(PortPhase.DONE, main.port.phase)
        assertEquals(
            listOf("Stage 1/4: Reading the game", "Stage 2/4: Unpacking the RomFS", "Stage 3/4: Placing the runtime", "Stage 4/4: Writing the pack"),
            main.port.log.filter { it.startsWith("Stage ") },
        )
        val pack = File(main.port.outPath)
        assertEquals(File(main.paths.ports, "Test Game-data"), pack)
        // the end notice stays once the foreground notice is gone
        val notice = shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Done: Test Game-data", notice.extras.getString(Notification.EXTRA_TEXT))
        assertEquals(0, notice.flags and Notification.FLAG_ONGOING_EVENT)
        main.library.rescan()
        waitFor("the library to list the pack") { main.library.games.any { it.titleId == TITLE_ID && it.pack?.pack == pack } }
    }

    @Test
    fun stoppingARunningPortEndsItAsCancelled() {
        // A game on a source that has not delivered its bytes yet (a FIFO): the porter is still
        // reading it when the port is stopped.
        val game = File(ctx.filesDir, "slow/Test Game.nsp").apply { parentFile!!.mkdirs() }
        assertEquals(0, ProcessBuilder("mkfifo", game.absolutePath).start().waitFor())
        val main = open()
        main.environmentSetup.unpack {}
        PortService.start(main, game.absolutePath, keys.absolutePath, false, false, false, -1)
        val service = startedService()
        waitFor("the first stage") { main.port.stageOf == 1 }
        compose.onNode(isSelectable() and hasText("Builds")).performClick()
        compose.onNodeWithText("Stop build").performScrollTo().performClick()
        compose.onNodeWithText("Stop this build?").assertExists()
        compose.onNode(hasText("Stop build") and hasAnyAncestor(isDialog())).performClick()
        service.withIntent(shadowOf(ctx as Application).nextStartedService).startCommand(0, 2)

        assertEquals(PortPhase.CANCELLED, main.port.phase)
        assertEquals(PortPhase.CANCELLED, main.port.history.first().phase)
        val notice = shadowOf(main.getSystemService(NotificationManager::class.java)).allNotifications.single()
        assertEquals("Cancelled", notice.extras.getString(Notification.EXTRA_TEXT))
        compose.onNodeWithText("Stop build").assertDoesNotExist()
        // the guest was killed, not left reading
        val outcome = File(main.paths.files, "nx2a/port_exit.txt")
        waitFor("the guest's end") { outcome.isFile && outcome.readText().startsWith("port: killed by signal 9") }
        assertFalse(File(main.paths.ports, "Test Game-data").exists())
    }

    @Test
    fun aPortWhoseHistoryCannotBeSavedKeepsTheForegroundPromiseThenStops() {
        val main = open()
        // the build history's folder is taken by a file
        File(main.paths.files, "nx2a/builds").apply { deleteRecursively(); writeText("") }
        PortService.start(main, "/games/Test Game.nsp", keys.absolutePath, false, false, false, -1)
        val service = shadowOf(startedService().get())
        assertTrue(service.isForegroundStopped)
        assertTrue(service.isStoppedBySelf)
        assertFalse(main.port.running)
    }

    @Test
    fun theLogOverlayPagesBackAndFollowsALiveBuild() {
        val main = open()
        main.operations.beginBuild("/games/Log Game.nsp", GameConfig())
        val id = main.port.buildId
        // 30 bytes a line: 90 KB, more than the 64 KB the overlay opens with
        repeat(3000) { main.buildSessions.append(id, "line %04d %s".format(it, "x".repeat(19))) }
        compose.onNode(isSelectable() and hasText("Builds")).performClick()
        compose.onNodeWithText("View log").performScrollTo().performClick()
        waitFor("the log's tail") { has("line 2999") }
        assertFalse(has("line 0000"))

        compose.onNodeWithText("Earlier").performClick()
        waitFor("the log's head") { has("line 0000") }
        assertTrue(has("line 2999"))

        main.buildSessions.append(id, "line 3000")
        compose.onNodeWithText("Latest").performClick()
        waitFor("the newest page") { has("line 3000") && !has("line 0000") }
        // following again: a new line shows up without a tap
        main.buildSessions.append(id, "line 3001")
        waitFor("the followed line") { has("line 3001") }
    }

    @Test
    fun sharingABuildLogZipsIt() {
        val main = open()
        main.operations.beginBuild("/games/Share Game.nsp", GameConfig())
        val id = main.port.buildId
        main.port.onLine("""{"ev": "say", "msg": "the porter says hello"}""")
        main.port.finish()
        compose.onNode(isSelectable() and hasText("Builds")).performClick()
        compose.onNodeWithText("Share log").performScrollTo().performClick()

        var chooser: Intent? = null
        waitFor("the share sheet") {
            chooser = generateSequence { shadowOf(main).nextStartedActivity }.firstOrNull { it.action == Intent.ACTION_CHOOSER }
            chooser != null
        }
        @Suppress("DEPRECATION")
        val uri = chooser!!.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        val zip = File(main.cacheDir, uri.path!!.removePrefix("/cache/"))
        ZipFile(zip).use { z ->
            val log = z.getEntry("builds/Share_Game-${id.take(8)}.log")
            assertTrue(z.getInputStream(log).reader().readText().contains("the porter says hello\n"))
        }
    }

    /** A base game in the stand-in porter's format (stubs/guest/tool/porter/game.py): a PFS0. */
    private fun madeGame(file: File): File {
        val nacp = ByteArray(0x3070)
        "Test Game".toByteArray().copyInto(nacp, 0)
        "1.0.0".toByteArray().copyInto(nacp, 0x3060)
        val main = ByteArray(0x60)
        "NSO0".toByteArray().copyInto(main)
        for (i in 0 until 32) main[0x40 + i] = i.toByte()
        val entries = listOf(
            "$TITLE_ID.cnmt" to "type=application\nversion=0\n".toByteArray(),
            "control.nacp" to nacp,
            "main" to main,
            "romfs/data/hello.txt" to "hello".toByteArray(),
        )
        val names = entries.joinToString("") { it.first + "\u0000" }.toByteArray()
        val head = ByteBuffer.allocate(16 + 24 * entries.size).order(ByteOrder.LITTLE_ENDIAN)
        head.put("PFS0".toByteArray()).putInt(entries.size).putInt(names.size).putInt(0)
        var data = 0L
        var name = 0
        for ((n, bytes) in entries) {
            head.putLong(data).putLong(bytes.size.toLong()).putInt(name).putInt(0)
            data += bytes.size
            name += n.toByteArray().size + 1
        }
        file.parentFile!!.mkdirs()
        file.outputStream().use { out ->
            out.write(head.array())
            out.write(names)
            entries.forEach { out.write(it.second) }
        }
        return file
    }

    private companion object {
        const val TITLE_ID = "0100ABCD00010000"
    }
}
