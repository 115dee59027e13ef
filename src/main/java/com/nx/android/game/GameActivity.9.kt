package com.nx.android.game

import android.app.Activity
import android.app.GameManager
import android.content.Intent
import android.content.res.Configuration
import android.hardware.input.InputManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.SurfaceHolder
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.nx.android.data.library.LibraryFileScanner
import com.nx.android.game.input.PadView
import com.nx.android.input.PadAxes
import com.nx.android.input.ui.PadCenterController
import dagger.hilt.android.AndroidEntryPoint
import java.io.File

@AndroidEntryPoint
class GameActivity : Hilt_GameActivity(), SurfaceHolder.Callback {

    companion object {
        @Volatile
        var hostRunning: Boolean = false

        internal var preparePhase: PreparePhase? by mutableStateOf(null)
            private set

        internal var prepareStep: String by mutableStateOf("")

        internal var prepareReason: String by mutableStateOf("")

        fun resume(activity: Activity) {
            activity.startActivity(
                Intent(activity, GameActivity::class.java)
                    .setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT)
            )
        }
    }

    private data class TextReq(val title: String, val text: String, val max: Int)

    private data class PrepareOutcome(
        val ok: Boolean = false,
        val hostPath: String = "",
        val reason: String = "",
    )

    private lateinit var padView: PadView

    /** Input and lifecycle events reach the native side only once this is set. */
    private var gameUiReady = false
    /**
     * Starts true and turns false after the first keyScan failure, never back.
     */
    private var scanSupported = true
    private lateinit var padController: PadCenterController
    private var ctrlListener: InputManager.InputDeviceListener? = null
    private var packPath: String? = null
    private var externalDisplay: ExternalDisplay? = null

    // Every new or resized surface is handed to the native renderer.
    override fun surfaceCreated(h: SurfaceHolder) {
        Native.setSurface(h.surface)
        padView.fetchLayout()
    }
    override fun surfaceChanged(h: SurfaceHolder, format: Int, width: Int, height: Int) {
        Native.setSurface(h.surface)
        padView.fetchLayout()
    }
    override fun surfaceDestroyed(h: SurfaceHolder) { Native.setSurface(null) }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        // Touches are consumed even when dropped, so nothing else in the activity handles them.
        if (!gameUiReady) return true
        if (editorOpen) return true
        padView.onTouch(e)
        return true
    }

    override fun onGenericMotionEvent(e: MotionEvent): Boolean {
        if (!gameUiReady) return super.onGenericMotionEvent(e)
        noteController(e.source, e.deviceId)
        // The empty arrays carry no pointer data; only the PadAxes values are sent.
        Native.motion(e.source, e.deviceId, e.action, IntArray(0), FloatArray(0), FloatArray(0), axes(e))
        return true
    }

    private fun axes(e: MotionEvent): FloatArray = PadAxes.read(e)

    override fun dispatchKeyEvent(e: KeyEvent): Boolean {
        if (!gameUiReady) {
            // Until the game UI is ready nothing reaches the native side; the result only decides
            // whether the key counts as consumed.
            return forwardsKeyToGame(e.keyCode)
        }
        // Keys that are not forwarded return false so the system handles them as usual.
        if (!forwardsKeyToGame(e.keyCode)) return false
        // Back closes the editor or the drawer, goes to an open host panel, or else opens the drawer.
        if (e.keyCode == KeyEvent.KEYCODE_BACK) {
            if (e.action == KeyEvent.ACTION_DOWN) {
                 // This is checked only with the drawer shut, but an open editor still takes
                 // precedence in the when below.
                 val pauseProbe = !drawerOpen && hostPanelUp()
                 when {
                     editorOpen -> closeEditor()
                     drawerOpen -> drawerOpen = false
                     pauseProbe -> Native.key(e.deviceId, e.source, e.keyCode, e.action, e.metaState, e.repeatCount)
                     else -> openDrawer()
                 }
             }
            // Back is consumed on both down and up, but only down acts.
            return true
        }
        // Other key actions are consumed but never sent to the native side.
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
        // Only the first space-separated token of the menu state counts: "2 x" means an open
        // panel, while "-1", a non-number or a throw means none.
        Native.menuState().substringBefore(' ').toIntOrNull() ?: -1
    }.getOrDefault(-1) != -1

    override fun onResume() {
        super.onResume()
        if (!gameUiReady) return
        Native.lifecycle(1)
        padView.fetchLayout()
        // The controller may not be set up yet; until it is, its mapping is not reloaded or
        // pushed.
        if (::padController.isInitialized) {
            padController.reload()
            pushPadMapping()
        }
        pushGameMode()
    }

    /**
     * Forwards the system Game Mode (API 31+), together with the running pack's graphics
     * profile, to the native side.
     */
    private fun pushGameMode() {
        val native = GameMode.forward(systemGameMode(), packGraphics())
        runCatching { Native.perfGameMode(native) }
    }

    private fun systemGameMode(): Int {
        // GameManager exists only from API 31; older devices, a missing service or a failed read
        // all report GAME_MODE_UNSUPPORTED.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return GameManager.GAME_MODE_UNSUPPORTED
        val gameManager = getSystemService(GameManager::class.java) ?: return GameManager.GAME_MODE_UNSUPPORTED
        return runCatching { gameManager.gameMode }
            .getOrDefault(GameManager.GAME_MODE_UNSUPPORTED)
    }

    /** The running pack's graphics profile, or an empty string when it cannot be read. */
    private fun packGraphics(): String {
        val path = packPath ?: return ""
        return runCatching {
            LibraryFileScanner.portFromPack(File(path))?.graphics.orEmpty()
        }.getOrDefault("")
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        locale.configurationChanged()
    }

    override fun onPause() {
        super.onPause()
        if (gameUiReady) Native.lifecycle(0)
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) immersive()
        // The native lifecycle codes are 1 for resume, 0 for pause, 2 for focus gained and 3 for
        // focus lost.
        if (gameUiReady) Native.lifecycle(if (hasFocus) 2 else 3)
    }

    override fun onDestroy() {
        // Clearing the field makes a second unregister impossible; a failing unregister is
        // ignored.
        ctrlListener?.let { runCatching { inputManager.unregisterInputDeviceListener(it) } }
        ctrlListener = null
        externalDisplay?.stop()
        super.onDestroy()
    }

    /** Finishes the activity and kills the process shortly afterwards. */
    private fun endProcess() {
        finish()
        // The 300 ms delay lets finish() get under way before the process is killed.
        Handler(Looper.getMainLooper()).postDelayed(
            { android.os.Process.killProcess(android.os.Process.myPid()) },
            300L,
        )
    }
}
