package com.nx.android.game

import android.view.SurfaceHolder
import com.nx.android.R
import com.nx.android.data.RuntimeStorage
import com.nx.android.data.library.LibraryFileScanner
import com.nx.android.domain.RuntimeBuildMarker
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.OutputStreamWriter
import javax.inject.Inject
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class GameActivity : Hilt_GameActivity(), SurfaceHolder.Callback {

    private var packPath: String? = null
    @Inject lateinit var runtimeStorage: RuntimeStorage
    // Rebuilds the runtime even when the stored one already matches the pack.
    private var forceRebuild = false

    private fun startPrepare() {
        // Single-flight: don't start a second prepare while one is running.
        if (prepareJob?.isActive == true) return
        val pack = packPath ?: return
        // State is reset before the job launches, so no step or reason from a previous attempt is
        // shown.
        startClaimed = false
        preparePhase = PreparePhase.RUNNING
        prepareStep = ""
        prepareReason = ""
        prepareJob = prepareScope.launch {
            // A new session starts without cheat toggles left from a previous one.
            clearCheatToggles()
            val outcome = prepareRuntime(File(pack))
            // Post the outcome back on the main thread.
            withContext(Dispatchers.Main) {
                applyPrepareOutcome(outcome)
            }
        }
    }

    /** Prepares the runtime for a pack. Returns the runtime host path on success,
     *  or a failure reason otherwise. */
    private suspend fun prepareRuntime(pack: File): PrepareOutcome {
        val ported = LibraryFileScanner.portFromPack(pack)
            ?: return PrepareOutcome(
                false, null,
                locale.str(R.string.main_cannot_run_not_a_pack, pack.name),
            )
        val stable = runtimeStorage.dir(ported.titleId)
        // Host not declared: reuse a complete, matching runtime unless a rebuild is forced.
        if (!ported.hostDeclared) {
            if (!forceRebuild && runtimeStorage.complete(stable) &&
                runtimeStorage.matches(ported, runtimeStorage.readMarker(stable))
            ) {
                return PrepareOutcome(true, runtimeStorage.hostOf(stable).absolutePath, null)
            }
            // rebuild returns null only on success, which falls through to the verification below;
            // any failure returns at once.
            rebuild(pack)?.let { return it }
        } else if (!ported.runnable || forceRebuild) {
            rebuild(pack)?.let { return it }
        } else {
            if (runtimeStorage.complete(stable) &&
                runtimeStorage.matches(ported, runtimeStorage.readMarker(stable))
            ) {
                return PrepareOutcome(true, runtimeStorage.hostOf(stable).absolutePath, null)
            }
            try {
                prepareStep = locale.str(R.string.runtime_promoting)
                withContext(Dispatchers.IO) { promoteRuntime(ported, stable) }
                // The marker is written only after promotion succeeds; an exception from either
                // step returns a failure.
                runtimeStorage.writeMarker(
                    stable, RuntimeBuildMarker(ported.playerApiRevision, ported.profileH),
                )
            } catch (e: Exception) {
                // A null or blank message falls back to the exception's class name, so the reason
                // is never empty.
                val reason = e.message.orEmpty().ifBlank { e.javaClass.simpleName }
                return PrepareOutcome(false, null, reason)
            }
            // Promotion can finish without leaving a complete runtime, so completeness is checked
            // again.
            if (!runtimeStorage.complete(stable)) {
                return PrepareOutcome(false, null, locale.str(R.string.main_cannot_run_no_host, pack.name))
            }
            return PrepareOutcome(true, runtimeStorage.hostOf(stable).absolutePath, null)
        }
        // Verify the rebuilt runtime; a pack that no longer scans keeps the identity read before.
        val after = LibraryFileScanner.portFromPack(pack) ?: ported
        val marker = runtimeStorage.readMarker(ported.titleId)
        if (runtimeStorage.complete(stable) && runtimeStorage.matches(after, marker)) {
            return PrepareOutcome(true, runtimeStorage.hostOf(stable).absolutePath, null)
        }
        return PrepareOutcome(false, null, locale.str(R.string.game_needs_report))
    }

    /** Rebuilds the runtime from the pack, logging progress to rebuild.log.
     *  null = success; otherwise the failure outcome to return. */
    private suspend fun rebuild(pack: File): PrepareOutcome? {
        // Opening the file truncates any earlier rebuild.log. If it can't be opened, log stays
        // null and the rebuild still runs, only without a log.
        val log = try { OutputStreamWriter(
            File(pack, "rebuild.log").also { it.writeText("") }.outputStream(), Charsets.UTF_8)
        } catch (_: Exception) { null }
        val result = compiler.rebuild(pack.absolutePath) { line ->
            prepareStep = line
            // Write errors are swallowed so that logging can never fail the rebuild. prepareStep
            // is updated even when there is no log.
            try { log?.write(line + "\n"); log?.flush() } catch (_: Exception) {}
        }
        // A failure to close the log doesn't affect the result.
        try { log?.close() } catch (_: Exception) {}
        if (!result.success) {
            return PrepareOutcome(false, null, result.reason)
        }
        return null
    }

}
