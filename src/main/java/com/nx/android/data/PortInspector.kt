/*
 * Runs "porter inspect" on a game file in a guest process and decodes its JSON stdout into
 * GameInfo. readOutput reads stdout on a daemon thread while it waits up to 90 seconds for the
 * process to exit. If the launch fails, inspect returns null. On a timeout the process is killed
 * and an empty string goes to the decoder.
 */
package com.nx.android.data

import com.nx.android.domain.GameInfo
import com.nx.android.domain.GameInfoJson
import com.nx.android.domain.GameInspector
import com.nx.android.domain.environment.GuestProcessLauncher
import java.util.concurrent.TimeUnit
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

@Singleton
class PortInspector @Inject constructor(private val launcher: GuestProcessLauncher) : GameInspector {

    override suspend fun inspect(gameFile: String, keys: String): GameInfo? = withContext(Dispatchers.IO) {
        val args = buildList {
            add("-m"); add("porter"); add("inspect"); add(gameFile); add("--json")
            // The -k option is added only when keys is not blank.
            if (keys.isNotBlank()) { add("-k"); add(keys) }
        }
        val proc = runCatching { launcher.guest(args) }.getOrNull() ?: return@withContext null
        val stdout = readOutput(proc, TIMEOUT_MS)
        GameInfoJson.decode(stdout)
    }

    private fun readOutput(proc: Process, timeoutMs: Long): String {
        val buf = StringBuilder()
        // Stdout is read on its own thread, so the child cannot block on a full pipe while waitFor
        // runs.
        val reader = Thread {
            runCatching {
                proc.inputStream.bufferedReader().forEachLine { buf.appendLine(it) }
            }
        }
        reader.isDaemon = true
        reader.start()
        val exited = proc.waitFor(timeoutMs, TimeUnit.MILLISECONDS)
        return if (exited) {
            // After the process exits, this allows the reader up to one second to finish. Any
            // output it has not read by then is left out of the result.
            reader.join(1000L)
            buf.toString()
        } else {
            proc.destroyForcibly()
            ""
        }
    }

    companion object { const val TIMEOUT_MS = 90_000L }
}
