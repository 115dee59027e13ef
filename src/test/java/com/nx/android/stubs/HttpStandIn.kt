package com.nx.android.stubs

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nx.android.data.PrefsStore
import java.io.File
import java.nio.file.Files

/**
 * Brings up the web-server stand-in: stubs/http/make_site.py makes a folder, stubs/http/server.py
 * serves it on a free loopback port, and the app's server setting points there. Tests use it
 * directly; the start command runs it with -Dstart.with=com.nx.android.stubs.HttpStandIn. The
 * server stops when this JVM ends (its standard input closes).
 */
class HttpStandIn : Runnable {
    val site: File = Files.createTempDirectory("site").toFile()
    private var server: Process? = null

    /** Runs make_site.py over [site] with [args]; returns what it prints. */
    fun make(vararg args: String): String = run(listOf("python3", "stubs/http/make_site.py", site.path, *args)).let {
        val out = it.inputStream.bufferedReader().readText()
        check(it.waitFor() == 0) { "make_site.py failed" }
        out
    }

    /** Starts the server and sets the app's server base to it; returns that base. */
    fun start(): String {
        val process = run(listOf("python3", "stubs/http/server.py", site.path)).also { server = it }
        val port = process.inputStream.bufferedReader().readLine() ?: error("server.py did not start")
        val base = "http://127.0.0.1:$port"
        PrefsStore(ApplicationProvider.getApplicationContext<Context>()).put(PrefsStore.SERVER_BASE, base)
        return base
    }

    fun stop() {
        server?.destroy()
        server?.waitFor()
        site.deleteRecursively()
    }

    override fun run() {
        Runtime.getRuntime().addShutdownHook(Thread { stop() })
        make()
        println("http stand-in: ${start()} serves $site")
    }

    private fun run(command: List<String>): Process =
        ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.INHERIT).start()
}
