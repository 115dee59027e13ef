package com.nx.android.game

import android.hardware.input.InputManager
import android.os.Build
import android.view.InputDevice
import android.view.SurfaceHolder
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.view.WindowCompat
import com.nx.android.NxApp
import com.nx.android.data.AppLocale
import com.nx.android.data.CheatSettings
import com.nx.android.data.PadPlayers
import com.nx.android.data.RateSettings
import com.nx.android.data.RuntimeCompiler
import com.nx.android.data.RuntimeStorage
import com.nx.android.game.hud.HudField
import com.nx.android.game.input.PadView
import com.nx.android.input.GamepadScan
import com.nx.android.input.PadAssignment
import com.nx.android.input.PadCalibration
import com.nx.android.input.PadProfileStore
import com.nx.android.input.PadSpec
import com.nx.android.input.ui.PadCenterController
import dagger.hilt.android.AndroidEntryPoint
import java.io.File
import java.lang.ref.WeakReference
import javax.inject.Inject
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob

@AndroidEntryPoint
class GameActivity : Hilt_GameActivity(), SurfaceHolder.Callback {

    @Inject lateinit var compiler: RuntimeCompiler

    @Inject lateinit var runtimeStorage: RuntimeStorage

    private val locale: AppLocale get() = (application as NxApp).locale

    private lateinit var padView: PadView

    private fun immersive() {
        val decor = window.decorView
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            window.insetsController?.let {
                it.hide(WindowInsets.Type.systemBars())
                // Bars stay hidden and reappear briefly only on a swipe.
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

    private fun drawOverCutout() {
        // layoutInDisplayCutoutMode only exists from API 28.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P) return
        window.attributes = window.attributes.apply {
            layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES
        }
        // Content is laid out behind the system bars, so insets must be handled by the views
        // themselves.
        WindowCompat.setDecorFitsSystemWindows(window, false)
    }

    private var packTitleId: String? = null
    private var packPath: String? = null
    private var forceRebuild = false
    private var gameUiReady = false
    private var padPlayers: PadPlayers? = null
    private lateinit var padController: PadCenterController
    private var screenBlank: android.view.View? = null
    private var externalDisplay: ExternalDisplay? = null

    private var packName = ""

    companion object {
        const val EXTRA_TITLE_ID = "title_id"
        const val EXTRA_NAME = "name"
        const val EXTRA_PACK = "pack"
        const val EXTRA_REBUILD = "rebuild"
        /**
         * SupervisorJob keeps one failed prepare job from cancelling the scope for later ones.
         */
        private val prepareScope = CoroutineScope(SupervisorJob() + kotlinx.coroutines.Dispatchers.Default)
        private var prepareJob: kotlinx.coroutines.Job? = null
        var preparePhase by mutableStateOf(PreparePhase.IDLE)
            private set
        var prepareStep by mutableStateOf("")
            private set
        var prepareReason by mutableStateOf("")
            private set
        @Volatile var preparedHostPath = ""; private set
        /**
         * A weak reference lets the companion outlive the activity without keeping it in memory.
         */
        var currentInstance = WeakReference<GameActivity>(null)

        @Volatile var startClaimed = false

        @Volatile private var hostRunning = false
    }

    private var rateSettings: RateSettings? = null

    private var motionSettings: com.nx.android.data.MotionSettings? = null

    private var cheatSettings: CheatSettings? = null

    private var fgSettings: com.nx.android.data.FrameGenSettings? = null

    private var paused by mutableStateOf(false)
    private var drawerOpen by mutableStateOf(false)
    private var cheatStatus by mutableStateOf(CheatStatus())
    private var hudStats by mutableStateOf(false)
    private var hudDevice by mutableStateOf(false)
    private var hudFields by mutableStateOf(HudField.DEFAULT)
    private var hudFahrenheit by mutableStateOf(false)
    private var textReq by mutableStateOf<TextReq?>(null)
    private var editorOpen by mutableStateOf(false)
    private var externalOn by mutableStateOf(false)
    private var externalSupported by mutableStateOf(false)
    private var padSupported by mutableStateOf(false)

    private val ctrlDevices = mutableSetOf<Int>()
    /**
     * Starts at -1 so the first pushControllers call always reaches native code, even with zero
     * pads.
     */
    private var ctrlCount = -1
    private var scanSupported = true
    private var ctrlListener: InputManager.InputDeviceListener? = null
    private val inputManager: InputManager get() = getSystemService(InputManager::class.java)

    private fun isGamepad(deviceId: Int): Boolean {
        val dev = inputManager.getInputDevice(deviceId) ?: return false
        // Virtual devices are never counted, even when they report gamepad sources.
        if (dev.isVirtual) return false
        val src = dev.sources
        // Requires every bit of the class mask, unlike the looser any-bit check in noteController.
        return (src and InputDevice.SOURCE_GAMEPAD) == InputDevice.SOURCE_GAMEPAD ||
            (src and InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK
    }

    private fun noteController(source: Int, deviceId: Int) {
        // Any gamepad or joystick source bit is enough to look at the device
        val pad = (source and (InputDevice.SOURCE_GAMEPAD or InputDevice.SOURCE_JOYSTICK)) != 0
        // add returns false for an id already recorded, so repeated input from one pad pushes only
        // once.
        if (pad && isGamepad(deviceId) && ctrlDevices.add(deviceId)) pushControllers()
    }

    private fun pushControllers() {
        val n = ctrlDevices.size
        // Skips the native call when only the device set changed but not its size, e.g. one pad
        // swapped for another.
        if (n == ctrlCount) return
        ctrlCount = n
        // A native failure here is ignored, so the pad overlay visibility is still refreshed.
        runCatching { Native.padDevices(n) }
        updatePadVisibility()
    }

    private fun updatePadVisibility() {
        // Controllers can be noted before the pad view is created; the view is then left as it is.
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
            // A newly added device is not put into ctrlDevices here; it is counted only once
            // noteController sees input from it.
            override fun onInputDeviceAdded(deviceId: Int) { pushControllers(); pushPadMapping() }
            override fun onInputDeviceRemoved(deviceId: Int) {
                if (ctrlDevices.remove(deviceId)) pushControllers()
                pushPadMapping()
            }
            override fun onInputDeviceChanged(deviceId: Int) { pushControllers() }
        }
        ctrlListener = listener
        // Callbacks are posted to the main looper, so ctrlDevices is touched from the main thread
        // by these callbacks.
        runCatching { inputManager.registerInputDeviceListener(listener, android.os.Handler(android.os.Looper.getMainLooper())) }
    }

    private fun loadPadProfiles() {
        padController = PadCenterController(
            PadProfileStore(File(filesDir, "pads/profiles.json")),
            { pushPadMapping() },
        )
    }

    private fun pushPadMapping(): Boolean {
        val devices = GamepadScan.devices.value
        val players = padPlayers?.load() ?: PadAssignment()
        val spec = PadSpec.build(devices.map { info ->
            val profile = padController.profiles[info.profileKey]
            PadSpec.Device(
                id = info.id,
                labels = profile?.labels ?: false,
                printCoded = profile?.printCoded ?: false,
                player = players.playerOf(info.profileKey),
                calibration = profile?.calibration ?: PadCalibration(),
                zTrig = info.roles.zTrig,
                rxStick = info.roles.rxStick,
            )
        })
        // A throwing native call leaves padSupported false, and the caller gets the same result.
        padSupported = runCatching { Native.padMapping(spec) }.isSuccess
        return padSupported
    }

}
