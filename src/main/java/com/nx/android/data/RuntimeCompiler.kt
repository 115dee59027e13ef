/*
 * Runs the porter rebuild-runtime module in the guest, passes every output line to log, and turns
 * the exit code and the reported result into a RuntimeUpdateResult. Success needs both a zero exit
 * and a "result" event naming the same canonical file as pack. Otherwise the reason is the last
 * red line, or a fallback message.
 */
package com.nx.android.data

import com.nx.android.domain.PortEvents
import com.nx.android.domain.environment.GuestProcessLauncher
import java.io.File
import javax.inject.Inject

/** Runs the runtime rebuild in the guest and reports whether it produced this pack. */
class RuntimeCompiler @Inject constructor(
    private val guestLauncher: GuestProcessLauncher,
) {
    fun rebuild(pack: String, noLsfg: Boolean = false, log: (String) -> Unit): RuntimeUpdateResult {
        var reason = ""
        return try {
            val process = guestLauncher.guest(args(pack, noLsfg))
            var renderedPack = false
            process.inputStream.bufferedReader().useLines { lines ->
                lines.forEach { line ->
                    val event = PortEvents.parse(line)
                    if (event?.kind == "result") {
                        // Canonical files let different spellings of the same path match; a later
                        // result event overwrites an earlier answer.
                        renderedPack = File(event.data).canonicalFile == File(pack).canonicalFile
                    }
                    val rendered = event?.message?.takeIf(String::isNotBlank) ?: line
                    log(rendered)
                    // Each red line replaces the previous one, so only the last survives as the
                    // failure reason.
                    if (rendered.startsWith("[RED] ")) reason = rendered.removePrefix("[RED] ")
                }
            }
            // Waiting only after stdout is fully drained keeps a full output pipe from stalling
            // the process.
            val code = process.waitFor()
            if (code != 0) log("[RED] Runtime compiler exited with code $code")
            RuntimeUpdateResult(code == 0 && renderedPack, if (code == 0 && renderedPack) "" else reason.ifEmpty {
                if (code != 0) "Runtime compiler exited with code $code" else "The runtime rebuild did not report this pack"
            })
        } catch (e: Exception) {
            log("[RED] Runtime rebuild failed: ${e.message}")
            // Launch or wait exceptions give a failed result carrying the message, which may be
            // empty.
            RuntimeUpdateResult(false, e.message.orEmpty())
        }
    }

    companion object {
        /**
         * Example: args("p", true) gives -m porter rebuild-runtime p --progress json --no-lsfg
         * --allow-profile-drift.
         */
        fun args(pack: String, noLsfg: Boolean): List<String> = buildList {
            add("-m"); add("porter"); add("rebuild-runtime"); add(pack)
            add("--progress"); add("json")
            if (noLsfg) add("--no-lsfg")
            add("--allow-profile-drift")
        }
    }
}
