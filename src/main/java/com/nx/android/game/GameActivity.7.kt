package com.nx.android.game

import android.view.SurfaceHolder
import androidx.lifecycle.lifecycleScope
import com.nx.android.data.AppLog
import com.nx.android.data.CheatRepo
import com.nx.android.data.CheatSettings
import com.nx.android.data.MotionKnobs
import com.nx.android.data.MotionSettings
import com.nx.android.data.RatePin
import com.nx.android.data.RateSettings
import com.nx.android.data.drivers.Drivers
import com.nx.android.data.playback.PackEnvStore
import com.nx.android.game.hud.HudField
import com.nx.android.game.input.PadView
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

@AndroidEntryPoint
class GameActivity : Hilt_GameActivity(), SurfaceHolder.Callback {

    private var packPath: String? = null
    private var packTitleId: String? = null

    /** The on-screen controller. */
    private lateinit var padView: PadView

    private var rateSettings: RateSettings? = null
    private var motionSettings: MotionSettings? = null
    private var cheatSettings: CheatSettings? = null

    private fun packBuildId(): String? =
        packPath?.let { CheatRepo.buildIdOf(File(it)) }

    /**
     * Every session opens with every cheat off: the game's toggles are
     * cleared on disk for the pack's build.
     */
    private fun clearCheatToggles() {
        // Without a title, a build id or an existing cheats folder, nothing is cleared and nothing
        // is logged.
        val title = packTitleId ?: return
        val build = packBuildId() ?: return
        val dir = CheatRepo.dir(filesDir, title)
        if (!dir.isDirectory) return
        val cleared = CheatRepo.clearToggles(dir, build)
        if (cleared) {
            com.nx.android.data.AppLog.line("cheats: this session starts with all cheats off ($build)")
        }
    }

    private fun awaitCheatBuild() {
        lifecycleScope.launch {
            repeat(60) {
                // Poll every half second until the engine reports a build id,
                // or stop once the cheats list can no longer be read.
                refreshCheatStatus()
                // A build id counts as reported only at 16 or more characters; a failed call or
                // null reads as empty. Sixty tries at half a second bound the wait to about 30
                // seconds.
                if (runCatching { Native.cheatsBuild() }.getOrNull().orEmpty().length >= 16) return@launch
                // A throwing cheats list means the engine can no longer answer, so polling stops
                // early.
                if (runCatching { Native.cheatsList() }.isFailure) return@launch
                delay(500)
            }
        }
    }

    /** The drawer reloads the status every time it opens. */
    private fun openDrawer() {
        AppLog.line("cheats: the drawer opened")
        drawerOpen = true
        refreshCheatStatus()
    }

    private fun refreshCheatStatus() {
        val file = cheatFile()
        val has = file?.isFile == true
        val credit = if (file == null) {
            ""
        } else {
            val source = CheatRepo.creditFile(file.parentFile, file.name.removeSuffix(".txt"))
            // An unreadable or missing credit file shows as an empty credit.
            if (source.isFile) runCatching { source.readText() }.getOrDefault("").trim() else ""
        }
        val downloadable = packTitleId != null && cheatBuild() != null
        cheatStatus = cheatStatus.copy(
            hasFile = has,
            credit = credit,
            downloadable = downloadable,
        )
    }

    /**
     * Fetch the cheats file of the current build off the UI thread. A download
     * that is already running is not started again.
     */
    private fun downloadCheats() {
        val title = packTitleId ?: return
        // With no build id there is nothing to fetch, so the state reports NO_BUILD and nothing
        // starts.
        val build = cheatBuild() ?: run {
            cheatStatus = cheatStatus.copy(download = CheatDownload.NO_BUILD)
            return
        }
        // DOWNLOADING is set on the UI thread before the coroutine starts, so a second tap while
        // the fetch runs returns here.
        if (cheatStatus.download == CheatDownload.DOWNLOADING) return
        cheatStatus = cheatStatus.copy(download = CheatDownload.DOWNLOADING)
        com.nx.android.data.AppLog.line("cheats: fetching the library's file of $build for $title")
        lifecycleScope.launch {
            val dir = CheatRepo.dir(filesDir, title)
            val result = withContext(Dispatchers.IO) {
                // Any exception is captured into the result, so a failed fetch still reaches the
                // status update below.
                runCatching { CheatRepo.downloadAndWrite(this@GameActivity, title, dir, build) }
            }
            result.onSuccess {
                val source = runCatching { CheatRepo.creditFile(dir, build).readText() }.getOrDefault("")
                com.nx.android.data.AppLog.line("cheats: $build downloaded (${it.length()} bytes) from $source")
            }.onFailure {
                com.nx.android.data.AppLog.line("[RED] cheats: the download failed: ${it.message}")
            }
            // With cheats on, the engine reads the fresh file right away.
            if (result.isSuccess && cheatSettings?.master() == true) {
                runCatching { Native.cheatsOpen(dir.absolutePath) }
            }
            // Refreshing first leaves the download field untouched, so the final state set just
            // below is the one that stays.
            refreshCheatStatus()
            cheatStatus = cheatStatus.copy(
                download = result.fold({ CheatDownload.DONE }, {
                    when (it) {
                        is CheatRepo.NoSuchBuild -> CheatDownload.NO_BUILD
                        is CheatRepo.NothingUsable -> CheatDownload.NO_USABLE
                        else -> CheatDownload.FAILED
                    }
                }),
            )
        }
    }

    /** Makes the shipped driver the pack's default driver, if there is one. */
    private fun applyDefaultDriver(pack: File) {
        // With no shipped driver, the pack's settings are left as they are.
        val shipped = Drivers.list(this).firstOrNull { it.shipped } ?: return
        PackEnvStore.ensureDriverDefault(pack, shipped.library.absolutePath)
    }

    private fun saveHudStats(on: Boolean) {
        hudStats = on
        com.nx.android.data.PrefsStore(this).put("hud.stats", on)
    }

    private fun saveHudDevice(on: Boolean) {
        hudDevice = on
        com.nx.android.data.PrefsStore(this).put("hud.device", on)
    }

    private fun saveHudFields(fields: Set<HudField>) {
        hudFields = fields
        com.nx.android.data.PrefsStore(this).put("hud.fields", HudField.keys(fields))
    }

    private fun saveHudFahrenheit(on: Boolean) {
        hudFahrenheit = on
        com.nx.android.data.PrefsStore(this).put("hud.temp.f", on)
    }

    /** Saves the frame-rate pin and pushes it into the engine. */
    private fun saveRatePin(pin: RatePin) {
        rateSettings?.save(pin)
        // The pin is saved even when the engine rejects it.
        runCatching { Native.perfPinSet(pin.fps) }
    }

    /** The engine's motion state, or 0 when it cannot be read. */
    private fun motionState(): Int =
        runCatching { Native.motionGet() }.getOrDefault(0)

    /** Saves the motion knobs and pushes them into the engine. */
    private fun saveMotion(proxy: Boolean, petForward: Boolean) {
        motionSettings?.save(MotionKnobs(proxy, petForward))
        runCatching { Native.motionSet(proxy, petForward) }
    }

    /** Called from the engine: 1 toggles the drawer, 2 closes it, 3 asks for
     *  a text input. Handled on the UI thread. */
    fun onHostNotice(what: Int) = runOnUiThread {
        when (what) {
            1 -> if (drawerOpen) drawerOpen = false else openDrawer()
            2 -> drawerOpen = false
            3 -> textReq = readTextRequest()
        }
    }

    /**
     * Yields null when the engine's text is not valid JSON; missing keys become an empty string or
     * a max of 0.
     */
    private fun readTextRequest(): TextReq? = runCatching {
        val root = org.json.JSONObject(Native.textRequest())
        TextReq(root.optString("title"), root.optString("text"), root.optInt("max"))
    }.getOrNull()

    private fun submitText(ok: Boolean, text: String) {
        // The request is cleared before the engine is answered, so the prompt closes even if the
        // call fails.
        textReq = null
        runCatching { Native.textResult(ok, text) }
    }

    /** The pad editor replaces the drawer; the engine is held while it is open. */
    private fun openEditor() {
        drawerOpen = false
        editorOpen = true
        padView.openEditor()
        // The engine stays held until closeEditor releases it.
        runCatching { Native.hold(true) }
    }

    private fun closeEditor() {
        editorOpen = false
        padView.closeEditor()
        runCatching { Native.hold(false) }
    }

    private fun resetPadLayout() = padView.resetControls()
}
