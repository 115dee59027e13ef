package com.nx.android.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nx.android.R
import com.nx.android.appstate.PortState
import com.nx.android.data.porting.BuildSessionRepository
import com.nx.android.domain.environment.EnvironmentSetup
import com.nx.android.domain.environment.GuestProcessLauncher
import com.nx.android.domain.porting.PortHistoryEntry
import com.nx.android.domain.porting.PortHistoryRepository
import com.nx.android.domain.porting.PortPhase
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** PortRunner's guest output reaching PortState, and the ways a run can fail. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PortRunnerTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = PrefsStore(ctx)
    private val locale = AppLocale(ctx, prefs)
    private val status = File(ctx.filesDir, "nx2a/port_exit.txt")
    private var launches = 0

    /** A guest whose process is `sh -c script`; a null script fails the launch. */
    private fun guest(script: String?) = object : GuestProcessLauncher {
        override fun guest(args: List<String>, extra: Map<String, String>): Process {
            launches++
            return ProcessBuilder("sh", "-c", script ?: throw IOException("the guest is not there"))
                .redirectErrorStream(true).start()
        }
        override fun guestEnv(): Map<String, String> = emptyMap()
    }

    private val noSetup = object : EnvironmentSetup {
        override val ready = true
        override val lastCheck = ""
        override fun unpack(onStep: (String) -> Unit) {}
        override fun reset() {}
        override fun refreshTools() {}
        override fun patchInterpreters() {}
    }

    /** Runs a port with [script] as the guest and returns its lines and how often onEnd fired. */
    private fun run(script: String?, cancelFirst: Boolean = false, onLine: (String) -> Unit = {}): Pair<List<String>, Int> {
        val lines = mutableListOf<String>()
        var ends = 0
        val runner = PortRunner(noSetup, guest(script), locale, status) { lines += it; onLine(it) }
        if (cancelFirst) runner.cancel()
        runner.port("/games/Alpha Quest.nsp", "/keys/prod.keys", false, false, false, -1) { ends++ }.join()
        return lines to ends
    }

    @Test
    fun eventsDriveThePortAndOtherLinesStayInTheLog() {
        val noHistory = object : PortHistoryRepository {
            override fun load(): List<PortHistoryEntry> = emptyList()
            override fun save(entries: List<PortHistoryEntry>) {}
        }
        val sessions = BuildSessionRepository(ctx, prefs, noHistory)
        val port = PortState(prefs, locale, sessions)
        port.begin("/games/Alpha Quest.nsp")
        val script = """
            echo '{"ev": "stage", "k": 1, "n": 2, "name": "Reading the game"}'
            echo 'plain guest text'
            echo '{"ev": "progress", "frac": 0.5, "name": "Reading the game", "step": "build id", "note": "AB12"}'
            echo '{"ev": "progress", "frac": 0.5, "name": "Reading the game", "step": "build id", "note": "AB12"}'
            echo '{not json'
            echo '{"ev": "stage", "k": 2, "n": 2, "name": "Writing the pack"}'
            echo '{"ev": "say", "msg": "kept the saves"}'
            echo '{"ev": "result", "apk": "", "data": "/ports/Alpha Quest-data", "package": ""}'
        """.trimIndent()
        val (_, ends) = run(script, onLine = port::onLine)
        assertEquals(1, ends)
        assertEquals(2, port.stageOf)
        assertEquals(2, port.stages)
        assertEquals("Writing the pack", port.stageName)
        assertEquals(1f, port.progress)
        assertEquals("/ports/Alpha Quest-data", port.outPath)
        val expected = listOf(
            locale.str(R.string.port_begin, "/games/Alpha Quest.nsp"),
            locale.str(R.string.port_log_stage, 1, 2, "Reading the game"),
            "plain guest text",
            // a repeated step or note is logged once
            "  · Reading the game build id",
            "  · Reading the game AB12",
            "{not json",
            locale.str(R.string.port_log_stage, 2, 2, "Writing the pack"),
            "kept the saves",
        )
        assertEquals(expected, port.log)
        val id = port.buildId
        port.finish()
        assertEquals(PortPhase.DONE, port.phase)
        assertEquals(PortPhase.DONE, port.history.first { it.id == id }.phase)
        // the session's log file holds the same lines, closed by the result
        assertEquals(expected + locale.str(R.string.port_done_path, "/ports/Alpha Quest-data"), sessions.logFile(id)!!.readLines())
        assertEquals("port: exit code 0", status.readLines().first())
    }

    @Test
    fun aFailedRunEndsWithItsReasonAndIsRecorded() {
        // a guest that cannot start: its reason, no outcome on disk
        var (lines, ends) = run(null)
        assertEquals(listOf("[RED] the guest is not there"), lines)
        assertEquals(1, ends)
        assertFalse(status.exists())

        // a non-zero exit
        run("echo working; exit 3").let { (l, e) -> lines = l; ends = e }
        assertEquals(listOf("working", locale.str(R.string.runner_exit_code, 3)), lines)
        assertEquals(1, ends)
        assertEquals("port: exit code 3", status.readLines().first())
        // a profiles import that fails reports its exit code, once
        val codes = mutableListOf<Int>()
        PortRunner(noSetup, guest("exit 3"), locale) {}.importProfiles("/import/local.zip") { codes += it }.join()
        assertEquals(listOf(3), codes)

        // killed by a signal (128 + 9)
        lines = run("kill -9 $$").first
        assertEquals(listOf(locale.str(R.string.runner_killed, 9)), lines)
        assertEquals("port: killed by signal 9", status.readLines().first())
        assertTrue(status.readLines()[1].startsWith("time: "))

        // cancelled before it started: no guest is launched, the end still comes
        val before = launches
        run("echo never", cancelFirst = true).let { (l, e) -> lines = l; ends = e }
        assertEquals(before, launches)
        assertEquals(emptyList<String>(), lines)
        assertEquals(1, ends)
    }
}
