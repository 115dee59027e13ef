package com.nx.android.stubs

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.URI
import java.util.Properties

/**
 * Brings up the adbd stand-in: stubs/adbd/Adbd.java, run by this JVM's java with the Conscrypt jar
 * the tests run on, listening on loopback; the phantom fix's connect-port setting points there.
 * Tests use it directly; the start command runs it with -Dstart.with=com.nx.android.stubs.AdbdStandIn.
 * It stops when this JVM ends (its standard input closes).
 */
class AdbdStandIn : Runnable {
    /** The phone's settings as the stand-in keeps them. */
    val state: File = File.createTempFile("adbd", ".properties").apply { delete() }
    var pairPort = 0
    var code = ""
    private var process: Process? = null

    fun start(): AdbdStandIn {
        val conscrypt = javaClass.classLoader!!.getResource("org/conscrypt/Conscrypt.class")!!.path.substringBefore("!")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val p = ProcessBuilder(java, "-cp", File(URI(conscrypt)).path, "stubs/adbd/Adbd.java", state.path)
            .redirectError(ProcessBuilder.Redirect.INHERIT).start().also { process = it }
        val (pair, connect, shown) = p.inputStream.bufferedReader().readLine()?.split(" ") ?: error("Adbd.java did not start")
        pairPort = pair.toInt()
        code = shown
        ApplicationProvider.getApplicationContext<Context>().getSharedPreferences("phantom-fix", Context.MODE_PRIVATE)
            .edit().putString("adb.tls.port", connect).commit()
        return this
    }

    fun values() = Properties().apply { state.inputStream().use { load(it) } }

    fun stop() {
        process?.destroy()
        process?.waitFor()
        state.delete()
    }

    override fun run() {
        start()
        println("adbd stand-in: pairing port $pairPort, code $code; settings in $state")
    }
}
