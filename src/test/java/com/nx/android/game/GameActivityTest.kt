/*
 * Runs GameActivity end to end under Robolectric against an engine library copied from the build's
 * native folder, building a fresh pack on disk for each test. makePack links the title's runtime
 * folder to one shared temporary folder, copies in the engine and hook libraries, and writes the
 * fixups file and, optionally, the manifest. launch() starts the game through Player.run, as the
 * library does, and settles until the engine logs its start or preparation fails. Assertions read
 * the engine's log.txt, Native queries, files under filesDir and the Compose drawer. tearDown
 * resets GameActivity's class-level state because that state persists between tests in the same
 * class loader.
 */
package com.nx.android.game

import android.app.Activity
import android.content.Context
import android.hardware.input.InputManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import com.nx.android.data.PadPlayers
import com.nx.android.data.Player
import com.nx.android.data.PrefsStore
import com.nx.android.data.RuntimeStorage
import com.nx.android.data.library.LibraryFileScanner
import com.nx.android.game.input.PadView
import com.nx.android.input.GamepadScan
import com.nx.android.stubs.HttpStandIn
import java.io.File
import java.nio.file.Files
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.robolectric.shadows.InputDeviceBuilder
import org.robolectric.shadows.ShadowAudioManager
import org.robolectric.shadows.ShadowInputManager

/**
 * Plays a hand-made pack through the real GameActivity on the engine stand-in (the build's
 * native/libdmplay.so). What reached the engine is read from its session log, <pack>/log.txt.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land")
class GameActivityTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val ctx: Context = ApplicationProvider.getApplicationContext()
    // The build directory holds test-classes/ and native/.
    private val native = File(javaClass.classLoader!!.getResource("robolectric.properties")!!.toURI()).parentFile.parentFile
        .let { File(it, "native") }
    /**
     * The pack folder under filesDir/ports, which holds log.txt, the fixups file and the manifest
     * that the tests read and write.
     */
    private val pack = File(ctx.filesDir, "ports/Alpha-data")
    /**
     * launch() reassigns this, so tearDown closes only the most recently built GameActivity.
     */
    private var game: ActivityController<GameActivity>? = null
    private var http: HttpStandIn? = null

    @After
    fun tearDown() {
        game?.pause()?.stop()?.destroy()
        GamepadScan.stop()
        http?.stop()
        // The activity's shared state outlives the test in this class loader.
        GameActivity::class.java.getDeclaredField("hostRunning").apply { isAccessible = true }.setBoolean(null, false)
        // Reset together with hostRunning, so the next test's launch begins unclaimed and with an
        // idle prepare phase.
        GameActivity.startClaimed = false
        GameActivity.preparePhase = PreparePhase.IDLE
    }

    private fun makePack(manifest: Boolean = true) {
        // The app loads the engine once per process. The tests of one class loader share it too:
        // the title's runtime folder is a link to one folder, so every launch loads the same
        // path (System.load skips a path already loaded; a second copy would split its state).
        File(ctx.filesDir, "runtimes").mkdirs()
        // createSymbolicLink throws when the link already exists, so this works only once for each
        // filesDir.
        Files.createSymbolicLink(File(ctx.filesDir, "runtimes/${TID.lowercase()}").toPath(), runtime(native).toPath())
        File(pack, "host").mkdirs()
        File(pack, "mods").mkdirs()
        // copyTo without overwrite throws when the target exists, which limits makePack to one
        // call per test.
        File(native, "libdmplay.so").copyTo(File(pack, "host/libdmplay.so"))
        RuntimeStorage.HOOKS.forEach { File(native, it).copyTo(File(pack, "drivers/$it")) }
        // The header's build id is BUILD followed by extra digits, yet
        // aPackLaunchesPastTheLoadingPageOnTheEngine expects Native.cheatsBuild() to equal BUILD
        // alone.
        File(pack, "mods/main.fixups.tsv").writeText("# Alpha 1.0.0 BUILD_ID ${BUILD}00112233\n")
        // With manifest = false the pack has no nx2a-data.json and preparation fails;
        // writeManifest can complete the pack later.
        if (manifest) writeManifest()
    }

    /**
     * The manifest points host at the copied engine library and declares player_api_revision 8,
     * which reappears in the runtime's build.json.
     */
    private fun writeManifest() = File(pack, "nx2a-data.json")
        .writeText("""{"title_id":"$TID","name":"Alpha","host":"host/libdmplay.so","player_api_revision":8}""")

    /** Starts the pack the way the library does, through Player.run. */
    private fun launch(): GameActivity {
        // A plain Activity stands in for the library screen; Player.run starts the game from it,
        // and the intent it fired is read back through nextStartedActivity.
        val library = Robolectric.buildActivity(Activity::class.java).setup().get()
        // When portFromPack returns null, fakePort builds a Ported by hand so the launch still
        // goes through Player.run.
        Player.run(library, LibraryFileScanner.portFromPack(pack) ?: fakePort(), "Alpha") {}
        // Robolectric does not run an activity started from another, so GameActivity is built from
        // the captured intent.
        game = Robolectric.buildActivity(GameActivity::class.java, shadowOf(library).nextStartedActivity).setup()
        // Settles until either the start line is logged or preparation fails; the failed-prepare
        // test depends on the second exit.
        settle { log().contains("start $TID") || GameActivity.preparePhase == PreparePhase.FAILED }
        return game!!.get()
    }

    private fun fakePort() = com.nx.android.domain.Ported(pack, File(pack, "host/libdmplay.so"), null, TID)

    /** Runs the main thread and the prepare thread until [done] or about five seconds. */
    private fun settle(done: () -> Boolean) {
        // Each round gives the looper 20 ms of fake time plus 50 ms of real sleep for the prepare
        // thread, about 5 s over 100 rounds; it returns silently on timeout and leaves the failure
        // to the caller's assertions.
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            Thread.sleep(50)
        }
    }

    /**
     * Empty until the engine writes its log, so the contains and startsWith checks fail rather
     * than throw.
     */
    private fun log() = File(pack, "log.txt").let { if (it.isFile) it.readText() else "" }

    /**
     * Lists the views in pre-order, parents before their children, and find returns the first
     * match in that order.
     */
    private fun views(v: View): List<View> =
        listOf(v) + if (v is ViewGroup) (0 until v.childCount).flatMap { views(v.getChildAt(it)) } else emptyList()

    private inline fun <reified T : View> find(v: View): T? = views(v).filterIsInstance<T>().firstOrNull()

    /** The surface appears, as the system does once the window is laid out: the pad reads its layout. */
    private fun surface(a: GameActivity): PadView {
        val root = a.window.decorView
        // Emits surfaceChanged with the decor view's full width and height on the faked holder of
        // the first SurfaceView.
        shadowOf(find<SurfaceView>(root)!!).fakeSurfaceHolder.emitSurfaceChanged(1, root.width, root.height)
        return find<PadView>(root)!!
    }

    private fun click(text: String) { compose.onNodeWithText(text).performClick(); compose.waitForIdle() }

    private fun tab(name: String) { compose.onNodeWithContentDescription(name).performClick(); compose.waitForIdle() }

    /**
     * Sends a full down and up pair, as a key press arrives, and then lets Compose settle.
     */
    private fun back(a: GameActivity) {
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK))
        compose.waitForIdle()
    }

    @Test
    fun aPackLaunchesPastTheLoadingPageOnTheEngine() {
        makePack()
        val a = launch()
        // This is the link made in makePack, and the engine and build.json are reached through it.
        val runtime = File(ctx.filesDir, "runtimes/${TID.lowercase()}")
        assertTrue(File(runtime, "libdmplay.so").isFile)
        assertTrue(File(runtime, "build.json").readText().contains("\"player_api_revision\":8"))
        // The log must begin with the start line, which shows nothing reached the engine before
        // the start.
        assertTrue(log(), log().startsWith("start $TID"))
        assertTrue(find<PadView>(a.window.decorView) != null)
        // The engine reads the pack's build id for its cheats.
        assertEquals(BUILD, Native.cheatsBuild())
    }

    @Test
    fun aFailedPrepareShowsRetryWhichStartsTheGameOnceThePackIsWhole() {
        makePack(manifest = false)
        val a = launch()
        // launch() returned because the phase became FAILED, since no start line can appear
        // without the manifest.
        assertEquals(PreparePhase.FAILED, GameActivity.preparePhase)
        compose.onNodeWithText("Exit").assertExists()
        writeManifest()
        click("Retry")
        settle { log().contains("start $TID") }
        assertTrue(log().contains("start $TID"))
        assertTrue(find<PadView>(a.window.decorView) != null)
    }

    @Test
    fun backOpensTheDrawerAndPauseAndResumeReachTheEngine() {
        makePack()
        val a = launch()
        back(a)
        click("Pause")
        compose.onNodeWithText("Paused").assertExists()
        click("Resume")
        // The pause and resume lines must be adjacent in the log, with pause directly before
        // resume.
        assertTrue(log(), log().contains("lifecycle pause\nlifecycle resume\n"))
        // Back again closes the drawer.
        back(a)
        compose.onNodeWithText("Resume").assertDoesNotExist()
        compose.onNodeWithText("Pause").assertDoesNotExist()
    }

    @Test
    fun aTouchOnThePadReachesPadInputAndTheMenuOpensTheDrawer() {
        makePack()
        val a = launch()
        val pad = surface(a)
        // Control centres use the pad's height as the unit on both axes, so cx and cy are each
        // multiplied by h; for example, cx 0.5 at h 540 gives x 270.
        val h = pad.height.toFloat()
        fun touch(action: Int, name: String) {
            val c = pad.controls().first { it.name == name }
            val t = SystemClock.uptimeMillis()
            // A single-pointer event at the control's centre, with down and up sent at the same
            // point.
            a.dispatchTouchEvent(MotionEvent.obtain(t, t, action, c.cx * h, c.cy * h, 0))
        }
        touch(MotionEvent.ACTION_DOWN, "a")
        touch(MotionEvent.ACTION_UP, "a")
        // Button a sets bit 0x1 while it is held, and the second line shows the bit cleared on
        // lift, with no touches passed through.
        assertTrue(log(), log().contains("pad buttons=0x1 touches=0\npad buttons=0 touches=0\n"))
        touch(MotionEvent.ACTION_DOWN, "menu")
        touch(MotionEvent.ACTION_UP, "menu")
        compose.waitForIdle()
        // The menu control opens the drawer, and the appearance of Pause shows that it did.
        compose.onNodeWithText("Pause").assertExists()
    }

    @Test
    fun theEditorMovesAControlAndItIsSaved() {
        makePack()
        val a = launch()
        val pad = surface(a)
        val h = pad.height.toFloat()
        val before = pad.controls().first { it.name == "a" }
        back(a)
        tab("Controls")
        click("Edit layout")
        compose.onRoot().performTouchInput {
            // Assumes root coordinates line up with the pad's, so the same cx·h and cy·h mapping
            // puts the finger on control a.
            down(androidx.compose.ui.geometry.Offset(before.cx * h, before.cy * h))
            // Two moves of 60 px to the left, 120 px in all; the assertion expects cx to drop by
            // more than 0.1 of the height.
            repeat(2) { moveBy(androidx.compose.ui.geometry.Offset(-60f, 0f)) }
            up()
        }
        compose.waitForIdle()
        val after = pad.controls().first { it.name == "a" }
        assertTrue("${after.cx} < ${before.cx} h=$h ${a.window.decorView.width} ${log()}", after.cx < before.cx - 0.1f)
        // Each saved line gives a control's name followed by its values, and control a's line is
        // found by its "a " prefix.
        val saved = File(ctx.filesDir, "pad_layout.$TID.txt").readLines().first { it.startsWith("a ") }
        // The engine reports the layout to four decimals.
        assertEquals(after.cx * 1e6, saved.split(' ')[1].toDouble(), 100.0)
        click("Done")
        // Done keeps the moved position rather than reverting it.
        assertEquals(after.cx, pad.controls().first { it.name == "a" }.cx)
    }

    @Test
    fun cheatsDownloadedInTheDrawerCanBeToggledOn() {
        http = HttpStandIn().apply { make("--cheats", "$TID:$BUILD"); start() }
        makePack()
        val a = launch()
        back(a)
        tab("Cheats")
        click("Download cheats")
        settle { runCatching { compose.onNodeWithText("Download again").assertExists() }.isSuccess }
        // The master switch comes first, then one switch a cheat.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.mainClock.advanceTimeBy(600)
        val cheats = parseCheats(Native.cheatsList())
        // Takes the first cheat not marked broken; its switch index is its list position plus one,
        // to skip the master switch.
        val name = cheats.first { !it.broken }.name
        compose.onAllNodes(isToggleable())[1 + cheats.indexOfFirst { it.name == name }].performClick()
        compose.waitForIdle()
        // The toggle is checked in three places: the engine's list, the .enabled file for this
        // title and build, and the engine log.
        assertTrue(Native.cheatsList() + log(), parseCheats(Native.cheatsList()).first { it.name == name }.on)
        assertTrue(File(ctx.filesDir, "cheats/$TID/$BUILD.enabled").readText().contains(name))
        assertTrue(log(), log().contains("cheat $name on"))
    }

    @Test
    fun aGameReopenedOnTheRunningHostKeepsItsSettingsAndPlayers() {
        // Registers a gamepad with id 7 before launch, so the Players tab has a device to assign.
        val pad = InputDeviceBuilder.newBuilder().setId(7).setName("Test Pad").setDescriptor("test-pad-7")
            .setSources(InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK).build()
        Shadow.extract<ShadowInputManager>(ctx.getSystemService(InputManager::class.java)).addInputDevice(pad)
        makePack()
        launch()
        // The first GameActivity is closed by hand; game then points at the second launch, so
        // tearDown closes only that one.
        game!!.pause().stop().destroy()
        // Run in the library again, while the engine still runs
        val a = launch()
        back(a)
        tab("Frame gen")
        compose.onNodeWithText("Frame generation is unavailable").assertDoesNotExist()
        tab("Players")
        click("Auto")
        click("Player 2")
        compose.onNodeWithText("Player 2").assertExists()
        // After choosing Auto and then Player 2, the global PadPlayers set stores a pad for slot
        // index 1.
        assertTrue(PadPlayers(ctx, "global").load().padOf(1).isNotEmpty())
    }

    @Test
    fun wiredHeadphonesAreOfferedAsAnAudioOutput() {
        Shadow.extract<ShadowAudioManager>(ctx.getSystemService(AudioManager::class.java)).setOutputDevices(
            listOf(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_WIRED_HEADPHONES).build()))
        makePack()
        back(launch())
        tab("Audio")
        click("Follow system")
        // The text after the · is the output device's name as the shadow reports it.
        compose.onNodeWithText("Wired headphones · robolectric").assertExists()
    }

    @Test
    fun theHudShowsASample() {
        PrefsStore(ctx).put("hud.stats", true)
        // A comma-separated list of fields; FPS, RAM and MEM are each expected on their own line
        // below.
        PrefsStore(ctx).put("hud.fields", "FPS,RAM,MEM")
        makePack()
        launch()
        // Advances the Compose clock just past one second before the HUD is read.
        compose.mainClock.advanceTimeBy(1100)
        // Shows either a rate in fps or an em dash when there is no rate yet.
        compose.onNode(hasText("fps", substring = true) or hasText("\u2014")).assertExists()
        compose.onNode(hasText("RAM ", substring = true) and hasText(" MB", substring = true)).assertExists()
        compose.onNode(hasText("MEM ", substring = true) and hasText(" GB", substring = true)).assertExists()
    }

    companion object {
        const val TID = "0100ABCD00010000"
        const val BUILD = "0123456789ABCDEF"
        /**
         * Held for the lifetime of the class loader, so every test links its runtime folder to
         * this same folder.
         */
        private var shared: File? = null

        /** One runtime folder for this class loader, under the build directory. */
        fun runtime(native: File): File =
            shared ?: Files.createTempDirectory(native.parentFile.toPath(), "runtime").toFile().also { shared = it }
    }
}
