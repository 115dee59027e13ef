package com.nx.android.game

import android.graphics.Color
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.compose.ui.platform.ComposeView
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.nx.android.R
import com.nx.android.core.ui.ProvideAppLocale
import com.nx.android.core.ui.theme.NxTheme
import com.nx.android.data.AppLog
import com.nx.android.data.CheatRepo
import com.nx.android.data.CheatSettings
import com.nx.android.data.FrameGenSettings
import com.nx.android.data.LosslessDll
import com.nx.android.data.MotionSettings
import com.nx.android.data.PadPlayers
import com.nx.android.data.PrefsStore
import com.nx.android.data.RateSettings
import com.nx.android.data.hasGyroscope
import com.nx.android.game.hud.HudField
import com.nx.android.game.input.PadView
import com.nx.android.input.GamepadScan
import dagger.hilt.android.AndroidEntryPoint
import java.io.File

// Shared by every GameActivity instance: set once the native host has started.
@Volatile private var hostRunning = false

@AndroidEntryPoint
class GameActivity : Hilt_GameActivity(), SurfaceHolder.Callback {

    private lateinit var padView: PadView

    private var gameUiReady = false
    private var externalDisplay: ExternalDisplay? = null
    private var screenBlank: View? = null

    private var fgSettings: FrameGenSettings? = null
    private var rateSettings: RateSettings? = null
    private var motionSettings: MotionSettings? = null
    private var cheatSettings: CheatSettings? = null
    private var padPlayers: PadPlayers? = null
    private var packPath: String? = null
    private var packTitleId: String? = null

    private fun startGame(host: String) {
        preparePhase = PreparePhase.IDLE
        // The phase is reset before loading so a retry starts clean; if the host library cannot
        // load, the loading screen shows the reason and no game UI is built.
        try { System.load(host) } catch (t: Throwable) {
            preparePhase = PreparePhase.FAILED
            prepareReason = getLocale().str(R.string.game_cannot_load_host, t.message)
            showLoading(); return
        }
        // The UI must exist before the native start: padView is created here and is read right
        // after the host starts.
        installGameUi()
        val pack = packPath ?: run { endProcess(); return }
        val titleId = packTitleId
        // Per-title settings stay null when there is no title id, so their environment lines, fps
        // pin and cheat controls are skipped; pad players are always global.
        fgSettings = titleId?.let { FrameGenSettings(PrefsStore(this), it) }
        rateSettings = titleId?.let { RateSettings(PrefsStore(this), it) }
        motionSettings = titleId?.let { MotionSettings(PrefsStore(this), it) }
        cheatSettings = titleId?.let { CheatSettings(PrefsStore(this), it) }
        padPlayers = PadPlayers(this, "global")
        loadPadProfiles()
        GamepadScan.start(this)
        applyDefaultDriver(File(pack))
        val store = PrefsStore(this)
        hudStats = store.bool("hud.stats", false)
        hudDevice = store.bool("hud.device", false)
        val names = store.str("hud.fields", "")
            .split(",").filter { it.isNotBlank() }
        // Blank entries from the stored list are dropped, so "" or "a,,b" never yields an empty
        // name; if nothing usable is left, the default fields are shown.
        hudFields = HudField.of(names).ifEmpty { HudField.DEFAULT }
        hudFahrenheit = store.bool("hud.temp.f", false)
        val fgEnv = fgSettings?.load()
            ?.let { it.envLines(LosslessDll.ensure(this)?.absolutePath) } ?: emptyArray()
        val motionEnv = motionSettings?.load(hasGyroscope(this))?.envLines() ?: emptyArray()
        val cheatEnv = cheatSettings?.envLine(cheatsDir()) ?: emptyArray()
        // Missing settings contribute empty arrays, so the host receives only the frame-gen,
        // motion and cheat lines that apply.
        if (!Native.start(pack, filesDir.path, titleId,
                resources.displayMetrics.densityDpi, fgEnv + motionEnv + cheatEnv, this))
        { endProcess(); return }
        // Set only after a successful start; a failed start ends the process first.
        hostRunning = true
        // Native failures after start are ignored so the remaining setup still runs.
        runCatching { Native.padPrefs(padView.shown, padView.opacity) }
        pushPadMapping()
        setupExternalDisplay()
        rateSettings?.load()?.let { runCatching { Native.perfPinSet(it.fps) } }
        refreshCheatStatus()
        awaitCheatBuild()
        watchControllers()
    }

    /** Stacks the game surface, the blanking layer, the pad overlay and the
     *  compose drawer into one full-screen layout. */
    private fun installGameUi() {
        // Children are stacked in add order: game surface at the bottom, then the black blank
        // layer, then the pad, with the drawer on top, so blanking hides only the game image.
        val layout = FrameLayout(this)
        val surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(this)
        layout.addView(surfaceView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val blank = View(this)
        blank.setBackgroundColor(Color.BLACK)
        blank.visibility = View.GONE
        screenBlank = blank
        layout.addView(blank, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val store = PrefsStore(this)
        padView = PadView(this, store, packPath?.let { File(it) }, packTitleId)
        // The pad's menu button toggles the drawer.
        padView.onMenuTapped = {
            runOnUiThread {
                // Closing only clears the flag; opening goes through openDrawer.
                if (drawerOpen) {
                    drawerOpen = false
                } else {
                    openDrawer()
                }
            }
        }
        layout.addView(padView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val composeView = ComposeView(this)
        composeView.setViewTreeLifecycleOwner(this)
        composeView.setViewTreeViewModelStoreOwner(this)
        composeView.setViewTreeSavedStateRegistryOwner(this)
        composeView.setContent {
            NxTheme {
                ProvideAppLocale(getLocale()) {
                    DrawerRoot()
                }
            }
        }
        layout.addView(composeView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        setContentView(layout)
        immersive()
        // Set only once the whole layout is in place.
        gameUiReady = true
    }

    private fun setupExternalDisplay() {
        // Runs at most once per activity.
        if (externalDisplay != null) return
        // Bit 4 of the front-end capabilities marks external display support.
        externalSupported = (runCatching { Native.frontCaps() }
            .getOrDefault(0) and 4) != 0
        externalDisplay = ExternalDisplay(this, object : ExternalDisplay.Listener {
            override fun surfaceChanged(surface: Surface, w: Int, h: Int) {
                runCatching { Native.externalSurface(surface) }
                // While the game is on the external surface, the local screen is blacked out; it
                // is restored when that surface is lost.
                setScreenBlank(true)
            }
            override fun surfaceLost() {
                runCatching { Native.externalSurface(null) }
                setScreenBlank(false)
            }
        })
        // Output starts only when the saved preference and the capability bit are both on; the
        // preference is kept either way.
        externalOn = PrefsStore(this).bool("display.external", false)
        if (externalOn && externalSupported) startExternal()
    }
    private fun startExternal() { externalDisplay?.start() }
    private fun stopExternal() { externalDisplay?.stop() }
    private fun externalScreenAttached() = externalDisplay?.available() == true

    /** Blacks out the local screen while the game is shown on an external
     *  display. */
    private fun setScreenBlank(on: Boolean) {
        screenBlank?.visibility = if (on) View.VISIBLE else View.GONE
    }

    private fun setExternal(on: Boolean) {
        externalOn = on
        // The choice is saved and applied whether or not the capability bit was set.
        PrefsStore(this).put("display.external", on)
        if (on) startExternal() else stopExternal()
    }

    /** Where this game's cheat files live, or null when there is no title id
     *  or the directory does not exist. */
    private fun cheatsDir(): String? =
        packTitleId?.let { CheatRepo.dir(filesDir, it).takeIf { d -> d.isDirectory }?.absolutePath }

    private fun setCheatsMaster(on: Boolean) {
        val settings = cheatSettings ?: return
        settings.setMaster(on)
        val dir = cheatsDir()
        // Cheats open only when enabling and the directory exists; every other case closes them.
        runCatching { if (on && dir != null) Native.cheatsOpen(dir)
                      else Native.cheatsClose() }
    }

    private fun setCheat(index: Int, on: Boolean) {
        AppLog.line("cheats: cheat $index -> ${if (on) "on" else "off"}")
        runCatching { Native.cheatsSet(index, on) }
    }

    /** The key this build's cheats are filed under: the build id reported by
     *  the running program when it has at least 16 characters, otherwise the
     *  pack's own build id. */
    private fun cheatBuild(): String? =
        (runCatching { Native.cheatsBuild() }.getOrNull()
            ?.takeIf { it.length >= 16 }) ?: packBuildId()

    /**
     * Null when there is no title id or no build id.
     */
    private fun cheatFile(): File? =
        packTitleId?.let { cheatBuild()?.let { b -> CheatRepo.file(CheatRepo.dir(filesDir, it), b) } }

}
