/*
 * Runs a game pack inside this process. onCreate either rebuilds the UI onto a native host that is
 * already running, adopts a host path prepared earlier, or shows a loading page while
 * prepareRuntime reuses, copies or rebuilds the runtime on a background scope. The outcome goes
 * through applyPrepareOutcome to startGame, which loads the host library, stacks the surface, pad
 * and Compose layers, collects per-title environment lines and calls Native.start. Prepare state
 * sits in the companion so it outlives one activity; after start, drawer actions, input, surface
 * and lifecycle events are forwarded to Native, gated by gameUiReady.
 */
package com.nx.android.game

import android.app.Activity
import android.app.GameManager
import android.content.Intent
import android.content.res.Configuration
import android.hardware.input.InputManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.view.ViewGroup
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.view.WindowCompat
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.setViewTreeLifecycleOwner
import androidx.lifecycle.setViewTreeViewModelStoreOwner
import androidx.savedstate.setViewTreeSavedStateRegistryOwner
import com.nx.android.NxApp
import com.nx.android.R
import com.nx.android.core.ui.ProvideAppLocale
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.core.ui.theme.NxTheme
import com.nx.android.data.AppLocale
import com.nx.android.data.AppLog
import com.nx.android.data.CheatRepo
import com.nx.android.data.CheatSettings
import com.nx.android.data.FrameGenSettings
import com.nx.android.data.LosslessDll
import com.nx.android.data.MotionKnobs
import com.nx.android.data.MotionSettings
import com.nx.android.data.PadPlayers
import com.nx.android.data.PrefsStore
import com.nx.android.data.RatePin
import com.nx.android.data.RateSettings
import com.nx.android.data.RuntimeCompiler
import com.nx.android.data.RuntimeLibraries
import com.nx.android.data.RuntimeStorage
import com.nx.android.data.drivers.Drivers
import com.nx.android.data.hasGyroscope
import com.nx.android.data.library.LibraryFileScanner
import com.nx.android.data.playback.PackEnvStore
import com.nx.android.domain.Ported
import com.nx.android.domain.RuntimeBuildMarker
import com.nx.android.game.hud.HudField
import com.nx.android.game.hud.HudOverlay
import com.nx.android.game.input.PadEditor
import com.nx.android.game.input.PadView
import com.nx.android.game.overlay.GameDrawer
import com.nx.android.game.overlay.TextPrompt
import com.nx.android.input.GamepadScan
import com.nx.android.input.PadAssignment
import com.nx.android.input.PadAxes
import com.nx.android.input.PadCalibration
import com.nx.android.input.PadProfileStore
import com.nx.android.input.PadSpec
import com.nx.android.input.ui.PadCenterController
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.io.OutputStreamWriter
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext


/**
 * Volume keys (up, down, mute) stay with the system; every other key is
 * forwarded to the game.
 */
fun forwardsKeyToGame(keyCode: Int) =
    keyCode != KeyEvent.KEYCODE_VOLUME_UP &&
        keyCode != KeyEvent.KEYCODE_VOLUME_DOWN &&
        keyCode != KeyEvent.KEYCODE_VOLUME_MUTE


/**
 * Returns CheatRepo.download's result unchanged; downloadCheats unwraps it with getOrThrow so
 * failures reach its fold as exceptions.
 */
internal fun downloadResult(tid: String, build: String, dir: File): Result<File> =
    CheatRepo.download(tid, build, dir)

/**
 * Called by prepareRuntime on Dispatchers.IO to copy the libraries of a runnable, host-declared
 * pack into the stable runtime directory.
 */
internal fun prepareRuntimeCopy(ported: Ported, dir: File) {
    RuntimeLibraries.copyForLaunch(ported, dir)
}

/**
 * On success starts the game on the current activity unless the start was
 * already claimed, otherwise marks preparation as ready; on failure records
 * the failure and its reason.
 */
internal fun applyPrepareOutcome(outcome: GameActivity.PrepareOutcome) {
    // Runs on the main thread, posted from startPrepare's coroutine, so it may touch the activity
    // and the Compose state directly.
    if (outcome.ok) {
        GameActivity.preparedHostPath = outcome.hostPath.orEmpty()
        val a = GameActivity.currentInstance.get()
        // If the activity is gone or the start was already claimed, READY plus preparedHostPath
        // lets a later onCreate adopt this host instead.
        if (a != null && !GameActivity.startClaimed) {
            GameActivity.startClaimed = true; a.startGame(outcome.hostPath.orEmpty())
        } else GameActivity.preparePhase = PreparePhase.READY
    } else {
        // FAILED makes LoadingPage show prepareReason with Retry and Exit buttons.
        GameActivity.preparePhase = PreparePhase.FAILED
        GameActivity.prepareReason = outcome.reason.orEmpty()
    }
}

/**
 * Implements SurfaceHolder.Callback itself so the game SurfaceView built in installGameUi reports
 * its surface straight to Native.setSurface.
 */
@AndroidEntryPoint
class GameActivity : Hilt_GameActivity(), SurfaceHolder.Callback {

    /**
     * Used only by rebuild().
     */
    @Inject lateinit var compiler: RuntimeCompiler

    /**
     * Supplies the per-title runtime directory and the complete, matches and marker checks that
     * prepareRuntime relies on.
     */
    @Inject lateinit var runtimeStorage: RuntimeStorage

    private val locale: AppLocale get() = (application as NxApp).locale

    /** The on-screen controller. */
    private lateinit var padView: PadView

    /**
     * Reapplied from installGameUi and whenever the window regains focus; API 30+ uses the insets
     * controller, older versions the deprecated visibility flags.
     */
    private fun immersive() {
        val decor = window.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                it.systemBarsBehavior = WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        } else {
            @Suppress("DEPRECATION")
            decor.systemUiVisibility = (View.SYSTEM_UI_FLAG_FULLSCREEN
                or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                or View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN)
        }
    }

    /**
     * On API 28+ the window extends into short-edge cutouts and draws edge to edge; HudOverlay
     * pads itself with displayCutoutPadding to stay below the cutout.
     */
    private fun drawOverCutout() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    // What this activity was launched to run, taken from the launch intent.
    private var packTitleId: String? = null
    /**
     * Path of the pack directory; on a fresh start with no path the process ends.
     */
    private var packPath: String? = null
    // Rebuilds the runtime even when the stored one already matches the pack.
    private var forceRebuild = false
    /** Input and lifecycle events reach the native side only once this is set. */
    private var gameUiReady = false
    private var padPlayers: PadPlayers? = null
    /**
     * Set by loadPadProfiles; onResume checks isInitialized because a pending or failed prepare
     * never reaches loadTitleState.
     */
    private lateinit var padController: PadCenterController
    /**
     * Black view over the game surface, shown while an external display has the picture.
     */
    private var screenBlank: View? = null
    /**
     * Created once by setupExternalDisplay; its null check keeps a second call from building
     * another.
     */
    private var externalDisplay: ExternalDisplay? = null

    private var packName: String = ""

    companion object {
        const val EXTRA_TITLE_ID = "title_id"
        const val EXTRA_NAME = "name"
        const val EXTRA_PACK = "pack"
        const val EXTRA_REBUILD = "rebuild"
        /**
         * Lives in the companion rather than the activity, so a prepare keeps running across
         * activity instances; SupervisorJob keeps one failed job from cancelling the scope.
         */
        private val prepareScope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        private var prepareJob: kotlinx.coroutines.Job? = null
        /**
         * Compose state read by LoadingPage, so every instance's loading page follows the shared
         * phase.
         */
        var preparePhase by mutableStateOf(PreparePhase.IDLE)
            internal set
        /**
         * Last progress line, written from the background prepare coroutine.
         */
        var prepareStep by mutableStateOf("")
            private set
        var prepareReason by mutableStateOf("")
            internal set
        /**
         * Written on the main thread once a prepare succeeds, read in onCreate to adopt that host.
         */
        @Volatile var preparedHostPath = ""; internal set
        /**
         * Weak so the companion does not keep a finished activity alive; applyPrepareOutcome
         * starts the game on whichever instance this points to.
         */
        var currentInstance = WeakReference<GameActivity>(null)

        /**
         * Cleared by startPrepare and set by whichever of onCreate or applyPrepareOutcome starts
         * the prepared host first.
         */
        @Volatile var startClaimed = false

        // Shared by every GameActivity instance: set once the native host has started.
        @Volatile private var hostRunning = false

        /**
         * REORDER_TO_FRONT brings an existing GameActivity forward; if a new one is created,
         * onCreate's hostRunning branch rebuilds its UI.
         */
        fun resume(activity: Activity) {
            activity.startActivity(
                Intent(activity, GameActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
        }
    }

    private var rateSettings: RateSettings? = null

    private var motionSettings: MotionSettings? = null

    private var cheatSettings: CheatSettings? = null

    private var fgSettings: FrameGenSettings? = null

    /**
     * Compose state read by DrawerRoot; any write recomposes the overlay.
     */
    private var paused by mutableStateOf(false)
    private var drawerOpen by mutableStateOf(false)
    private var cheatStatus by mutableStateOf(CheatStatus())
    private var hudStats by mutableStateOf(false)
    private var hudDevice by mutableStateOf(false)
    private var hudFields by mutableStateOf(HudField.DEFAULT)
    private var hudFahrenheit by mutableStateOf(false)
    /**
     * Non-null while the engine waits for text; DrawerRoot shows TextPrompt for it and submitText
     * clears it.
     */
    private var textReq by mutableStateOf<TextReq?>(null)
    private var editorOpen by mutableStateOf(false)
    private var externalOn by mutableStateOf(false)
    private var externalSupported by mutableStateOf(false)
    private var padSupported by mutableStateOf(false)

    /**
     * Device ids that have sent gamepad or joystick input; their count is what Native.padDevices
     * receives.
     */
    private val ctrlDevices = mutableSetOf<Int>()
    /**
     * -1 makes the first pushControllers send even a count of 0.
     */
    private var ctrlCount = -1
    /**
     * Turned off for good after the first failing keyScan call.
     */
    private var scanSupported = true
    private var ctrlListener: InputManager.InputDeviceListener? = null
    private val inputManager: InputManager get() = getSystemService(InputManager::class.java)!!

    /**
     * Needs all bits of SOURCE_GAMEPAD or SOURCE_JOYSTICK, unlike noteController's any-bit check,
     * and rejects virtual devices and ids the InputManager no longer knows.
     */
    private fun isGamepad(deviceId: Int): Boolean {
        val dev = inputManager.getInputDevice(deviceId) ?: return false
        if (dev.isVirtual) return false
        val src = dev.sources
        return (src and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (src and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
    }

    private fun noteController(source: Int, deviceId: Int) {
        // Any gamepad or joystick source bit is enough to look at the device
        val pad = (source and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)) != 0
        // add returns false for a known id, so each device triggers pushControllers once, e.g. a
        // pad sending 50 events is added on its first.
        if (pad && isGamepad(deviceId) && ctrlDevices.add(deviceId)) pushControllers()
    }

    /**
     * Only changes are sent: going from 1 to 2 devices sends 2, and a later call still at 2
     * returns early.
     */
    private fun pushControllers() {
        val n = ctrlDevices.size
        if (n == ctrlCount) return
        ctrlCount = n
        runCatching { Native.padDevices(n) }
        updatePadVisibility()
    }

    /**
     * Returns before installGameUi has created padView. Maps connected ids to their scanned
     * profile keys, dropping ids the scan does not list, and passes the assignment's player1Taken
     * answer for those keys to the on-screen pad.
     */
    private fun updatePadVisibility() {
        if (!::padView.isInitialized) return
        val assign = padPlayers?.load() ?: PadAssignment()
        val scanned = GamepadScan.devices.value
        val values = ctrlDevices
            .map { id -> scanned.firstOrNull { it.id == id }?.profileKey }
            .filterNotNull()
        padView.setPlayer1Taken(assign.player1Taken(values))
    }

    private fun watchControllers() {
        val listener = object : InputManager.InputDeviceListener {
            override fun onInputDeviceAdded(deviceId: Int) { pushControllers(); pushPadMapping() }
            // Removing an id that never sent input leaves the count unchanged, but the pad mapping
            // is rebuilt either way.
            override fun onInputDeviceRemoved(deviceId: Int) {
                if (ctrlDevices.remove(deviceId)) pushControllers()
                pushPadMapping()
            }
            override fun onInputDeviceChanged(deviceId: Int) { pushControllers() }
        }
        ctrlListener = listener
        // Callbacks arrive on the main looper, the thread that also updates ctrlDevices from input
        // events; a failed registration is ignored.
        runCatching { inputManager.registerInputDeviceListener(listener, Handler(Looper.getMainLooper())) }
    }

    /**
     * Profiles are kept in files/pads/profiles.json; the controller gets pushPadMapping as its
     * callback.
     */
    private fun loadPadProfiles() {
        padController = PadCenterController(
            PadProfileStore(File(filesDir, "pads/profiles.json")),
            { pushPadMapping() },
        )
    }

    /**
     * Builds one PadSpec entry per scanned device; a device without a saved profile gets labels
     * and printCoded off and a default calibration. padSupported records whether the native call
     * succeeded and is also returned.
     */
    private fun pushPadMapping(): Boolean {
        val devices = GamepadScan.devices.value
        val players = padPlayers?.load() ?: PadAssignment()
        val spec = PadSpec.build(devices.map { info ->
            val profile = padController.profiles[info.profileKey]
            PadSpec.Device(
                deviceId = info.id,
                labels = profile?.labels ?: false,
                printCoded = profile?.printCoded ?: false,
                player = players.playerOf(info.profileKey),
                calibration = profile?.calibration ?: PadCalibration(),
                zTrig = info.roles.zTrig,
                rxStick = info.roles.rxStick,
            )
        })
        padSupported = runCatching { Native.padMapping(spec) }.isSuccess
        return padSupported
    }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        AppLog.init(this)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Set before any branch so a background prepare can start the game on this instance.
        currentInstance = WeakReference(this)

        packPath = intent.getStringExtra(EXTRA_PACK)
        // An empty title id counts as none, which leaves per-title settings and cheats off.
        packTitleId = intent.getStringExtra(EXTRA_TITLE_ID)?.takeIf { it.isNotEmpty() }
        packName = intent.getStringExtra(EXTRA_NAME) ?: ""
        forceRebuild = intent.getBooleanExtra(EXTRA_REBUILD, false)

        immersive()
        drawOverCutout()

        // Host already running: just rebuild the game UI on this window.
        if (hostRunning) {
            // Skips prepare and Native.start; only title state, views, the second display and the
            // controller listener are rebuilt for the new window.
            loadTitleState()
            installGameUi()
            setupExternalDisplay()
            watchControllers()
            return
        }
        // Reached only on a fresh start with nothing to run; endProcess finishes and kills the
        // process.
        if (packPath.isNullOrEmpty()) {
            toast(locale.str(R.string.game_no_game_to_run))
            endProcess()
            return
        }

        // Adopt a host that is already prepared, unless another start has claimed it.
        if (preparePhase == PreparePhase.READY && !startClaimed
            && preparedHostPath.isNotEmpty()) {
            // Claimed before startGame so applyPrepareOutcome cannot start the same host again.
            startClaimed = true
            startGame(preparedHostPath)
            return
        }

        // Not prepared yet: show the loading page and run the prepare here.
        showLoading()
        // startPrepare returns at once if a job is already running; the loading page then follows
        // that job through the shared phase.
        startPrepare()
    }

    private fun toast(msg: String) {
        Toast.makeText(this, msg, Toast.LENGTH_LONG).show()
    }

    /** Show the themed loading page full screen while the host is prepared. */
    private fun showLoading() {
        // Cleared so touch, key and lifecycle handlers stop forwarding to Native while this page
        // is up.
        gameUiReady = false
        val compose = ComposeView(this).also { v ->
            v.setViewTreeLifecycleOwner(this)
            v.setViewTreeViewModelStoreOwner(this)
            v.setViewTreeSavedStateRegistryOwner(this)
            v.setContent {
                NxTheme {
                    ProvideAppLocale(locale) { LoadingPage() }
                }
            }
        }
        setContentView(compose)
    }


    // ------------------------------------------------------------------
    // Loading page
    // ------------------------------------------------------------------

    // Shows the pack name and, depending on the prepare phase, the rebuild
    // progress or the failure reason with retry/exit actions.
    @Composable
    private fun LoadingPage() {
        val name = packName
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                if (name.isNotBlank()) {
                    Text(
                        text = name,
                        color = Color.White,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Spacer(Modifier.height(18.dp))
                }

                // Reads the companion's Compose state, so the page switches as the background
                // prepare changes phase; READY and IDLE show only the name.
                when (preparePhase) {
                    PreparePhase.RUNNING -> {
                        CircularProgressIndicator(color = NxPalette.cream)
                        Spacer(Modifier.height(14.dp))
                        Text(
                            text = stringResource(R.string.runtime_rebuilding),
                            color = Color.White.copy(alpha = 0.75f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // During a rebuild this is the compiler's latest line; during a copy it is
                        // the promoting message.
                        if (prepareStep.isNotBlank()) {
                            Text(
                                text = prepareStep,
                                color = Color.White.copy(alpha = 0.5f),
                                maxLines = 2,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        Text(
                            text = stringResource(R.string.runtime_rebuild_hint),
                            color = Color.White.copy(alpha = 0.5f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    PreparePhase.FAILED -> {
                        // A blank reason falls back to the generic failure string.
                        Text(
                            text = prepareReason.ifBlank {
                                stringResource(R.string.runtime_update_failed)
                            },
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(22.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Retry reruns the whole prepare for this pack; forceRebuild is kept,
                            // so a forced launch rebuilds again.
                            Button(onClick = { startPrepare() }, content = ComposableSingletons.retryButtonLabel)
                            Button(onClick = { endProcess() }, content = ComposableSingletons.exitButtonLabel)
                        }
                    }
                    PreparePhase.READY, PreparePhase.IDLE -> {}
                }
            }
        }
    }

    private fun startPrepare() {
        // Single-flight: don't start a second prepare while one is running.
        if (prepareJob?.isActive == true) return
        // Without a pack path nothing is prepared and the phase stays as it was.
        val pack = packPath ?: return
        // A new prepare releases any earlier claim so its outcome can start the game.
        startClaimed = false
        // Set on the main thread before the coroutine starts, so LoadingPage shows RUNNING with no
        // stale step or reason.
        preparePhase = PreparePhase.RUNNING
        prepareStep = ""
        prepareReason = ""
        prepareJob = prepareScope.launch {
            // A new session starts without cheat toggles left from a previous one.
            clearCheatToggles()
            // Runs on Dispatchers.Default; only the library copy moves to IO.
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
        // A directory that does not scan as a pack fails at once with a message naming it.
        val ported = LibraryFileScanner.portFromPack(pack)
            ?: return PrepareOutcome(
                false, null,
                locale.str(R.string.main_cannot_run_not_a_pack, pack.name),
            )
        // Every successful outcome returns the host path inside this title directory.
        val stable = runtimeStorage.dir(ported.titleId)
        // Host not declared: reuse a complete, matching runtime unless a rebuild is forced.
        if (!ported.hostDeclared) {
            if (!forceRebuild && runtimeStorage.complete(stable) &&
                runtimeStorage.matches(ported, runtimeStorage.readMarker(stable))
            ) {
                return PrepareOutcome(true, runtimeStorage.hostOf(stable).absolutePath, null)
            }
            rebuild(pack)?.let { return it }
        } else if (!ported.runnable || forceRebuild) {
            // Declared host that is not runnable, or a forced rebuild: rebuild, then fall through
            // to the check below.
            rebuild(pack)?.let { return it }
        } else {
            // Declared and runnable: reuse the stored runtime when complete and matching,
            // otherwise copy the libraries and write a marker from playerApiRevision, profileH and
            // noLsfg.
            if (runtimeStorage.complete(stable) &&
                runtimeStorage.matches(ported, runtimeStorage.readMarker(stable))
            ) {
                return PrepareOutcome(true, runtimeStorage.hostOf(stable).absolutePath, null)
            }
            try {
                prepareStep = locale.str(R.string.runtime_promoting)
                withContext(Dispatchers.IO) { prepareRuntimeCopy(ported, stable) }
                runtimeStorage.writeMarker(
                    stable, RuntimeBuildMarker(ported.playerApiRevision, ported.profileH, ported.noLsfg),
                )
            } catch (e: Exception) {
                // An exception without a message reports its class name, e.g. a bare IOException
                // gives "IOException".
                val reason = e.message.orEmpty().ifBlank { e.javaClass.simpleName }
                return PrepareOutcome(false, null, reason)
            }
            // Checked again after the copy, so a copy that left the directory incomplete is
            // reported as a missing host.
            if (!runtimeStorage.complete(stable)) {
                return PrepareOutcome(false, null, locale.str(R.string.main_cannot_run_no_host, pack.name))
            }
            return PrepareOutcome(true, runtimeStorage.hostOf(stable).absolutePath, null)
        }
        // Verify the rebuilt runtime; a pack that no longer scans keeps the identity read before.
        val after = LibraryFileScanner.portFromPack(pack) ?: ported
        val marker = runtimeStorage.readMarker(ported.titleId)
        // Both rebuilding branches end here; a rebuild that reported success but left no complete,
        // matching runtime fails with the report message.
        if (runtimeStorage.complete(stable) && runtimeStorage.matches(after, marker)) {
            return PrepareOutcome(true, runtimeStorage.hostOf(stable).absolutePath, null)
        }
        return PrepareOutcome(false, null, locale.str(R.string.game_needs_report))
    }

    /** Rebuilds the runtime from the pack, logging progress to rebuild.log.
     *  null = success; otherwise the failure outcome to return. */
    private suspend fun rebuild(pack: File): PrepareOutcome? {
        // The log is emptied first; if it cannot be opened the rebuild still runs without a log.
        val log = try { OutputStreamWriter(
            File(pack, "rebuild.log").also { it.writeText("") }.outputStream(), Charsets.UTF_8)
        } catch (_: Exception) { null }
        // Each progress line becomes prepareStep for the loading page and is appended to the log
        // with a flush after every line.
        val result = compiler.rebuild(pack.absolutePath) { line ->
            prepareStep = line
            try { log?.write(line + "\n"); log?.flush() } catch (_: Exception) {}
        }
        try { log?.close() } catch (_: Exception) {}
        if (!result.success) {
            return PrepareOutcome(false, null, result.reason)
        }
        return null
    }

    /**
     * Called on the main thread from onCreate or applyPrepareOutcome once the start is claimed.
     * The host library is loaded first; if System.load throws, the phase becomes FAILED and the
     * loading page returns with the reason and a Retry button.
     */
    internal fun startGame(host: String) {
        preparePhase = PreparePhase.IDLE
        try { System.load(host) } catch (t: Throwable) {
            preparePhase = PreparePhase.FAILED
            prepareReason = locale.str(R.string.game_cannot_load_host, t.message.orEmpty())
            showLoading(); return
        }
        // Installed before Native.start so padView exists for padPrefs right after.
        installGameUi()
        val pack = packPath ?: run { endProcess(); return }
        val titleId = packTitleId
        loadTitleState()
        applyDefaultDriver(File(pack))
        // Frame-generation, motion and cheat lines are joined in that order; without a title id
        // each part is empty.
        val fgEnv = fgSettings?.load()
            ?.let { it.envLines(LosslessDll.ensure(this)?.absolutePath) } ?: emptyArray()
        val motionEnv = motionSettings?.load(hasGyroscope(this))?.envLines() ?: emptyArray()
        val cheatEnv = cheatSettings?.envLine(cheatsDir()) ?: emptyArray()
        // A false return from Native.start ends the process instead of returning to the loading
        // page.
        if (!Native.start(pack, filesDir.path, titleId,
                resources.displayMetrics.densityDpi, fgEnv + motionEnv + cheatEnv, this))
        { endProcess(); return }
        // Set only after a successful start; later instances take onCreate's hostRunning branch.
        hostRunning = true
        runCatching { Native.padPrefs(padView.shown, padView.opacity) }
        pushPadMapping()
        setupExternalDisplay()
        // The saved pin is pushed only when the title has rate settings and load returns one.
        rateSettings?.load()?.let { runCatching { Native.perfPinSet(it.fps) } }
        refreshCheatStatus()
        // Starts polling for the running program's build id so the cheat status can move from the
        // pack's build to the runtime's.
        awaitCheatBuild()
        watchControllers()
    }

    /** The per-title settings, pad players and HUD choices, read on a start and on a reopen onto a
     *  running host alike. */
    private fun loadTitleState() {
        val titleId = packTitleId
        // Each per-title settings object needs a title id; without one they stay null, so those
        // values are neither loaded nor stored.
        fgSettings = titleId?.let { FrameGenSettings(PrefsStore(this), it) }
        rateSettings = titleId?.let { RateSettings(PrefsStore(this), it) }
        motionSettings = titleId?.let { MotionSettings(PrefsStore(this), it) }
        cheatSettings = titleId?.let { CheatSettings(PrefsStore(this), it) }
        // Pad player assignment uses one global key, shared by all titles.
        padPlayers = PadPlayers(this, "global")
        loadPadProfiles()
        GamepadScan.start(this)
        val store = PrefsStore(this)
        hudStats = store.bool("hud.stats", false)
        hudDevice = store.bool("hud.device", false)
        // hud.fields holds comma-separated keys; blanks are dropped, and a list that yields no
        // fields falls back to HudField.DEFAULT.
        val names = store.str("hud.fields", "")
            .split(",").filter { it.isNotBlank() }
        hudFields = HudField.of(names).ifEmpty { HudField.DEFAULT }
        hudFahrenheit = store.bool("hud.temp.f", false)
    }

    /** Stacks the game surface, the blanking layer, the pad overlay and the
     *  compose drawer into one full-screen layout. */
    private fun installGameUi() {
        // Views are added bottom to top: game surface, black blank layer, pad, then the Compose
        // overlay, so drawer and prompts draw above the pad.
        val layout = FrameLayout(this)
        val surfaceView = SurfaceView(this)
        surfaceView.holder.addCallback(this)
        layout.addView(surfaceView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val blank = View(this)
        blank.setBackgroundColor(android.graphics.Color.BLACK)
        blank.visibility = View.GONE
        screenBlank = blank
        layout.addView(blank, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        val store = PrefsStore(this)
        padView = PadView(this, store, packPath?.let { File(it) }, packTitleId)
        // The pad's menu button toggles the drawer.
        padView.onMenuTapped = {
            runOnUiThread {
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
                ProvideAppLocale(locale) {
                    DrawerRoot()
                }
            }
        }
        layout.addView(composeView, FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        // Replaces the loading page if one was shown.
        setContentView(layout)
        immersive()
        // Set last, so input and lifecycle forwarding begin only once padView and the surface
        // callback exist.
        gameUiReady = true
    }

    private fun setupExternalDisplay() {
        if (externalDisplay != null) return
        // Bit 4 of the front-end capabilities marks external display support.
        externalSupported = (runCatching { Native.frontCaps() }
            .getOrDefault(0) and Native.FRONT_CAPS_EXTERNAL) != 0
        // A new presentation surface goes to Native.externalSurface and blanks the local screen;
        // losing it sends null and shows the local screen again.
        externalDisplay = ExternalDisplay(this, object : ExternalDisplay.Listener {
            override fun surfaceChanged(surface: Surface, w: Int, h: Int) {
                runCatching { Native.externalSurface(surface) }
                setScreenBlank(true)
            }
            override fun surfaceLost() {
                runCatching { Native.externalSurface(null) }
                setScreenBlank(false)
            }
        })
        // The saved choice is restored even without support, but the display is started only when
        // the front end reports support.
        externalOn = PrefsStore(this).bool("display.external", false)
        if (externalOn && externalSupported) startExternal()
    }
    private fun startExternal() { externalDisplay?.start() }
    private fun stopExternal() { externalDisplay?.stop() }
    /**
     * Lets the drawer show whether a presentation display is attached right now.
     */
    private fun externalScreenAttached() = externalDisplay?.available() == true

    /** Blacks out the local screen while the game is shown on an external
     *  display. */
    private fun setScreenBlank(on: Boolean) {
        screenBlank?.visibility = if (on) View.VISIBLE else View.GONE
    }

    /**
     * Saves the choice, then starts or stops ExternalDisplay; each returns early if already in
     * that state.
     */
    private fun setExternal(on: Boolean) {
        externalOn = on
        PrefsStore(this).put("display.external", on)
        if (on) startExternal() else stopExternal()
    }

    /** Where this game's cheat files live, or null when there is no title id
     *  or the directory does not exist. */
    private fun cheatsDir(): String? =
        packTitleId?.let { CheatRepo.dir(filesDir, it).takeIf { d -> d.isDirectory }?.absolutePath }

    /**
     * Saves the master switch; turning on with an existing cheats directory opens it in the
     * engine, and every other case calls Native.cheatsClose.
     */
    private fun setCheatsMaster(on: Boolean) {
        val settings = cheatSettings ?: return
        settings.setMaster(on)
        val dir = cheatsDir()
        runCatching { if (on && dir != null) Native.cheatsOpen(dir)
                      else Native.cheatsClose() }
    }

    private fun setCheat(index: Int, on: Boolean) {
        AppLog.line("cheats: cheat $index -> ${if (on) "on" else "off"}")
        // Failures from the engine are ignored; the log line is written either way.
        runCatching { Native.cheatsSet(index, on) }
    }

    /** The key this build's cheats are filed under: the build id reported by
     *  the running program when it has at least 16 characters, otherwise the
     *  pack's own build id. */
    private fun cheatBuild(): String? =
        (runCatching { Native.cheatsBuild() }.getOrNull()
            ?.takeIf { it.length >= 16 }) ?: packBuildId()

    /**
     * Null when the title id or every build id is missing; otherwise the build's file in the
     * title's cheats directory.
     */
    private fun cheatFile(): File? =
        packTitleId?.let { cheatBuild()?.let { b -> CheatRepo.file(CheatRepo.dir(filesDir, it), b) } }

    private fun packBuildId(): String? =
        packPath?.let { CheatRepo.buildIdOf(File(it)) }

    /**
     * Every session opens with every cheat off: the game's toggles are
     * cleared on disk for the pack's build.
     */
    private fun clearCheatToggles() {
        // Uses the pack's build id because it runs during prepare, before Native.start could
        // report a runtime build.
        val title = packTitleId ?: return
        val build = packBuildId() ?: return
        val dir = CheatRepo.dir(filesDir, title)
        if (!dir.isDirectory) return
        val cleared = CheatRepo.clearToggles(dir, build)
        if (cleared) {
            AppLog.line("cheats: this session starts with all cheats off ($build)")
        }
    }

    /**
     * Gives up after 60 polls, about 30 seconds at 500 ms each, unless the build id reaches 16
     * characters or the list read fails first.
     */
    private fun awaitCheatBuild() {
        lifecycleScope.launch {
            repeat(60) {
                // Poll every half second until the engine reports a build id,
                // or stop once the cheats list can no longer be read.
                refreshCheatStatus()
                if (runCatching { Native.cheatsBuild() }.getOrNull().orEmpty().length >= 16) return@launch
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

    /**
     * The credit is looked up by the cheat file's name without .txt; the download field is left as
     * it was, so a finished or failed download stays shown.
     */
    private fun refreshCheatStatus() {
        val file = cheatFile()
        val has = file?.isFile == true
        val credit = if (file == null) {
            ""
        } else {
            val source = CheatRepo.creditFile(file.parentFile, file.name.removeSuffix(".txt"))
            if (source.isFile) runCatching { source.readText() }.getOrDefault("").trim() else ""
        }
        // Download is offered whenever a title id and some build id exist, whether or not the file
        // is already present.
        val downloadable = packTitleId != null && cheatBuild() != null
        cheatStatus = cheatStatus.copy(
            downloaded = has,
            credit = credit,
            canDownload = downloadable,
        )
    }

    /**
     * Fetch the cheats file of the current build off the UI thread. A download
     * that is already running is not started again.
     */
    private fun downloadCheats() {
        val title = packTitleId ?: return
        // With no build id, NO_BUILD is shown and nothing is fetched.
        val build = cheatBuild() ?: run {
            cheatStatus = cheatStatus.copy(download = CheatDownload.NO_BUILD)
            return
        }
        if (cheatStatus.download == CheatDownload.DOWNLOADING) return
        cheatStatus = cheatStatus.copy(download = CheatDownload.DOWNLOADING)
        AppLog.line("cheats: fetching the library's file of $build for $title")
        // Tied to lifecycleScope, so the coroutine is cancelled if the activity is destroyed.
        lifecycleScope.launch {
            val dir = CheatRepo.dir(filesDir, title)
            val result = withContext(Dispatchers.IO) {
                // getOrThrow turns a failed Result into an exception so the fold below sees the
                // CheatRepo failure type.
                runCatching { downloadResult(title, build, dir).getOrThrow() }
            }
            result.onSuccess {
                val source = runCatching { CheatRepo.creditFile(dir, build).readText() }.getOrDefault("")
                AppLog.line("cheats: $build downloaded (${it.length()} bytes) from $source")
            }.onFailure {
                AppLog.line("[RED] cheats: the download failed: ${it.message}")
            }
            // With cheats on, the engine reads the fresh file right away.
            if (result.isSuccess && cheatSettings?.master() == true) {
                runCatching { Native.cheatsOpen(dir.absolutePath) }
            }
            // Picks up the new file and credit; the download field is written after it so the
            // final state is kept.
            refreshCheatStatus()
            // NoSuchBuild and NothingUsable get their own states; every other exception shows
            // FAILED.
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
        // Uses the first driver flagged as shipped; with none, the pack's environment is left
        // alone.
        val shipped = Drivers.list(this).firstOrNull { it.shipped } ?: return
        PackEnvStore.ensureDriverDefault(pack, shipped.library.absolutePath)
    }

    /**
     * Each HUD setter updates the Compose state read by DrawerRoot and stores the value under the
     * key loadTitleState reads back.
     */
    private fun saveHudStats(on: Boolean) {
        hudStats = on
        PrefsStore(this).put("hud.stats", on)
    }

    private fun saveHudDevice(on: Boolean) {
        hudDevice = on
        PrefsStore(this).put("hud.device", on)
    }

    private fun saveHudFields(fields: Set<HudField>) {
        hudFields = fields
        PrefsStore(this).put("hud.fields", HudField.keys(fields))
    }

    private fun saveHudFahrenheit(on: Boolean) {
        hudFahrenheit = on
        PrefsStore(this).put("hud.temp.f", on)
    }

    /** Saves the frame-rate pin and pushes it into the engine. */
    private fun saveRatePin(pin: RatePin) {
        rateSettings?.save(pin)
        // Pushed even when the title has no rate settings, so the pin still applies for this
        // session.
        runCatching { Native.perfPinSet(pin.fps) }
    }

    /** The engine's motion state, or 0 when it cannot be read. */
    private fun motionState(): Int =
        runCatching { Native.motionGet() }.getOrDefault(0)

    /** Saves the motion knobs and pushes them into the engine. */
    private fun saveMotion(on: Boolean, raw: Boolean) {
        motionSettings?.save(MotionKnobs(on, raw))
        // Pushed even without motion settings, so the change still applies for this session.
        runCatching { Native.motionSet(on, raw) }
    }

    /** Called from the engine: 1 toggles the drawer, 2 closes it, 3 asks for
     *  a text input. Handled on the UI thread. */
    fun onHostNotice(what: Int) = runOnUiThread {
        // Any other value is ignored.
        when (what) {
            1 -> if (drawerOpen) drawerOpen = false else openDrawer()
            2 -> drawerOpen = false
            // An unreadable request yields null, so no prompt is shown.
            3 -> textReq = readTextRequest()
        }
    }

    /**
     * Missing fields become empty strings and 0 for max.
     */
    private fun readTextRequest(): TextReq? = runCatching {
        val root = org.json.JSONObject(Native.textRequest())
        TextReq(root.optString("title"), root.optString("text"), root.optInt("max"))
    }.getOrNull()

    /**
     * Clears the prompt first, then answers; cancel sends ok = false with an empty string.
     */
    private fun submitText(ok: Boolean, text: String) {
        textReq = null
        runCatching { Native.textResult(ok, text) }
    }

    /** The pad editor replaces the drawer; the engine is held while it is open. */
    private fun openEditor() {
        // The drawer is closed first so only the editor is up; closeEditor releases the hold.
        drawerOpen = false
        editorOpen = true
        padView.openEditor()
        runCatching { Native.hold(true) }
    }

    private fun closeEditor() {
        editorOpen = false
        padView.closeEditor()
        runCatching { Native.hold(false) }
    }

    private fun resetPadLayout() = padView.resetControls()

    // Lays out the pause overlay, the HUD, the drawer, the pad editor and the text prompt
    // over the game screen.
    @Composable
    private fun DrawerRoot() {
        // Reading the state fields here subscribes this composable to them, so any change
        // recomposes the overlay.
        val paused = this.paused
        val drawerOpen = this.drawerOpen
        val editor = editorOpen
        val hudStats = this.hudStats
        val hudDevice = this.hudDevice
        val hudFields = this.hudFields
        val hudFahrenheit = this.hudFahrenheit
        // Subscribes so the drawer recomposes when connected gamepads change.
        GamepadScan.devices.collectAsState()
        Box(Modifier.fillMaxSize()) {
            // The scrim consumes taps anywhere and resumes on the first, sending the same
            // lifecycle value 1 as onResume.
            if (paused) {
                val interaction = remember { MutableInteractionSource() }
                Box(
                    Modifier.fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.6f))
                        .clickable(interactionSource = interaction, indication = null) {
                            this@GameActivity.paused = false
                            Native.lifecycle(1)
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(locale.str(R.string.drawer_paused_overlay), color = Color.White, style = MaterialTheme.typography.titleLarge) }
            }
            // The frame-generation label is computed on demand, e.g. "LSFG 2x" when on with mult
            // 2, null when off or without a title.
            HudOverlay(
                hudStats, hudDevice, hudFields, hudFahrenheit,
                { fgSettings?.load()?.takeIf { it.on }?.let { "LSFG ${it.mult}x" } },
                locale.str(R.string.hud_charging), packPath,
                // Below the display cutout.
                Modifier.align(Alignment.TopCenter).displayCutoutPadding().padding(top = 8.dp),
            )
            // Most settings go in as getters so the drawer can read values that change outside
            // Compose state, such as padView's.
            GameDrawer(
                paused = paused,
                open = drawerOpen,
                onOpenChange = { open -> if (open) openDrawer() else this@GameActivity.drawerOpen = false },
                fgSettings = fgSettings,
                onRatePin = { saveRatePin(it) },
                motion = ::motionState,
                motionHardware = hasGyroscope(this@GameActivity),
                onMotionChange = ::saveMotion,
                padVisible = { padView.shown },
                onToggleVisibility = { shown -> padView.shown = shown },
                opacity = { padView.opacity },
                onOpacityChange = { pct -> padView.opacity = pct },
                style = { padView.style },
                onStyleChange = { style -> padView.style = style },
                hudStats = this@GameActivity::hudStats,
                onHudStats = ::saveHudStats,
                hudDevice = this@GameActivity::hudDevice,
                onHudDevice = ::saveHudDevice,
                hudFields = this@GameActivity::hudFields,
                onHudField = ::saveHudFields,
                hudFahrenheit = this@GameActivity::hudFahrenheit,
                onHudFahrenheit = ::saveHudFahrenheit,
                pads = { GamepadScan.devices.value },
                assignment = { padPlayers?.load() ?: PadAssignment() },
                onAssignment = { assignment ->
                    padPlayers?.save(assignment)
                    pushPadMapping()
                    updatePadVisibility()
                },
                onEditControls = { openEditor() },
                onResetLayout = { resetPadLayout() },
                extSupported = { externalSupported },
                extOn = this@GameActivity::externalOn,
                extAttached = { externalScreenAttached() },
                onExternal = ::setExternal,
                cheatsOn = { cheatSettings?.master() == true },
                onCheatsMaster = ::setCheatsMaster,
                onToggleCheat = ::setCheat,
                cheatStatus = { cheatStatus },
                onDownloadCheats = { downloadCheats() },
                onPause = {
                    this@GameActivity.paused = true
                    Native.lifecycle(0)
                },
                onResume = {
                    this@GameActivity.paused = false
                    Native.lifecycle(1)
                },
                onShutdown = {
                    this@GameActivity.drawerOpen = false
                    endProcess()
                },
            )
            // Drawn above the drawer; openEditor has already closed the drawer.
            if (editor) {
                PadEditor(
                    controls = { padView.controls() },
                    onDrag = { i, cx, cy -> padView.moveControl(i, cx, cy) },
                    onDrop = { i, cx, cy -> padView.dropControl(i, cx, cy) },
                    onSizePreview = { i, w -> padView.previewSize(i, w) },
                    onSizeCommit = { i, w -> padView.commitSize(i, w) },
                    onSizeCancel = { i -> padView.cancelPreview(i) },
                    onLongPress = { i -> padView.hideControl(i) },
                    onShow = { i -> padView.showControl(i) },
                    onDone = { closeEditor() },
                )
            }
            // Modal text prompt, keyed by its title and text.
            textReq?.let { req ->
                key(req.title + req.text) {
                    TextPrompt(
                        req.title, req.text, req.max,
                        { value -> submitText(true, value) },
                        { submitText(false, "") },
                    )
                }
            }
        }
    }

    private data class TextReq(val title: String, val text: String, val max: Int)

    /**
     * ok with a hostPath on success, not ok with a reason otherwise; the defaults describe a
     * failure without a reason.
     */
    internal data class PrepareOutcome(
        val ok: Boolean = false,
        val hostPath: String? = null,
        val reason: String? = null,
    )

    // Every new or resized surface is handed to the native renderer.
    override fun surfaceCreated(h: SurfaceHolder) {
        Native.setSurface(h.surface)
        /**
         * The pad re-reads its layout whenever the surface appears or changes size.
         */
        padView.fetchLayout()
    }
    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {
        Native.setSurface(h.surface)
        padView.fetchLayout()
    }
    /**
     * Native is told there is no surface until a new one is created.
     */
    override fun surfaceDestroyed(h: SurfaceHolder) { Native.setSurface(null) }

    /**
     * Touches are always consumed; before the game UI is ready or while the editor is open they
     * are not passed to the pad.
     */
    override fun onTouchEvent(e: MotionEvent): Boolean {
        if (!gameUiReady) return true
        if (editorOpen) return true
        padView.onTouch(e)
        return true
    }

    /**
     * Before the UI is ready events get the default handling; afterwards every generic motion is
     * forwarded with three empty arrays and the axes read by PadAxes.
     */
    override fun onGenericMotionEvent(e: MotionEvent): Boolean {
        if (!gameUiReady) return super.onGenericMotionEvent(e)
        noteController(e.source, e.deviceId)
        Native.motion(e.source, e.deviceId, e.action, IntArray(0), FloatArray(0), FloatArray(0), axes(e))
        return true
    }

    private fun axes(e: MotionEvent): FloatArray = PadAxes.read(e)

    /**
     * Before the game UI, volume keys return false so the system handles them, and every other key
     * is swallowed.
     */
    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (!gameUiReady) {
            return forwardsKeyToGame(e.keyCode)
        }
        if (!forwardsKeyToGame(e.keyCode)) return false
        // Back closes the editor or the drawer, goes to an open host panel, or else opens the drawer.
        if (e.keyCode == KeyEvent.KEYCODE_BACK) {
            if (e.action == KeyEvent.ACTION_DOWN) {
                 // Queried only when the drawer is closed, so an open drawer never triggers a
                 // menu-state read.
                 val hostPanelOpen = !drawerOpen && hostPanelUp()
                 when {
                     editorOpen -> closeEditor()
                     drawerOpen -> drawerOpen = false
                     // BACK reaches the engine only when its own panel is open; down and up both
                     // return true, but only the down acts.
                     hostPanelOpen -> Native.key(e.deviceId, e.source, e.keyCode, e.action, e.metaState, e.repeatCount)
                     else -> openDrawer()
                 }
             }
            return true
        }
        // Other actions, such as ACTION_MULTIPLE, are consumed without being forwarded.
        if (e.action == KeyEvent.ACTION_DOWN || e.action == KeyEvent.ACTION_UP) {
            noteController(e.source, e.deviceId)
            if (scanSupported) {
                try {
                    Native.keyScan(
                        e.deviceId, e.source, e.keyCode, e.scanCode, e.action,
                        e.metaState, e.repeatCount,
                    )
                } catch (_: Throwable) {
                    // A bridge without keyScan uses the plain key path from now on.
                    scanSupported = false
                    Native.key(e.deviceId, e.source, e.keyCode, e.action, e.metaState, e.repeatCount)
                }
            } else {
                Native.key(e.deviceId, e.source, e.keyCode, e.action, e.metaState, e.repeatCount)
            }
        }
        return true
    }

    /** True when the native menu state reports an open panel; an unreadable state counts as closed. */
    private fun hostPanelUp(): Boolean = runCatching {
        // Only the first space-separated token counts: "3 x" is open, while "-1" or a non-number
        // is closed.
        Native.menuState().substringBefore(' ').toIntOrNull() ?: -1
    }.getOrDefault(-1) != -1

    override fun onResume() {
        super.onResume()
        // While the loading page is up nothing reaches Native.
        if (!gameUiReady) return
        Native.lifecycle(1)
        padView.fetchLayout()
        // Reloads saved profiles and resends the mapping each time the activity returns.
        if (::padController.isInitialized) {
            padController.reload()
            pushPadMapping()
        }
        // Game Mode is read again on every resume.
        pushGameMode()
    }

    /**
     * Forwards the system Game Mode (API 31+), together with the running pack's graphics
     * profile, to the native side.
     */
    private fun pushGameMode() {
        // GameMode.forward passes the system value only for nvn or vulkan packs and 0 for any
        // other.
        val native = GameMode.forward(systemGameMode(), packGraphics())
        runCatching { Native.perfGameMode(native) }
    }

    private fun systemGameMode(): Int {
        // Before API 31, without the service or when reading fails, the unsupported constant is
        // used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return GameManager.GAME_MODE_UNSUPPORTED
        val gameManager = getSystemService(GameManager::class.java) ?: return GameManager.GAME_MODE_UNSUPPORTED
        return runCatching { gameManager.gameMode }
            .getOrDefault(GameManager.GAME_MODE_UNSUPPORTED)
    }

    /** The running pack's graphics profile, or an empty string when it cannot be read. */
    private fun packGraphics(): String {
        val path = packPath ?: return ""
        return runCatching {
            // The pack is scanned again on each call; a missing or failing scan gives an empty
            // profile and so 0 from GameMode.forward.
            LibraryFileScanner.portFromPack(File(path))?.graphics.orEmpty()
        }.getOrDefault("")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Lets the app locale react to configuration changes delivered to this activity.
        locale.configurationChanged()
    }

    override fun onPause() {
        super.onPause()
        // Pairs with onResume's value 1; nothing is sent while the loading page is up.
        if (gameUiReady) Native.lifecycle(0)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
        // Focus changes send 2 or 3, separate from the pause and resume values.
        if (gameUiReady) Native.lifecycle(if (hasFocus) 2 else 3)
    }

    /**
     * Unregisters the controller listener and stops the second display; nothing here stops the
     * native host, and hostRunning stays set for a later instance.
     */
    override fun onDestroy() {
        ctrlListener?.let { runCatching { inputManager.unregisterInputDeviceListener(it) } }
        ctrlListener = null
        externalDisplay?.stop()
        super.onDestroy()
    }

    /** Finishes the activity and kills the process shortly afterwards. */
    private fun endProcess() {
        // The 300 ms delay gives finish() time to run before the whole process, native host
        // included, is killed.
        finish()
        Handler(Looper.getMainLooper()).postDelayed(
            { android.os.Process.killProcess(android.os.Process.myPid()) },
            300L,
        )
    }
}
