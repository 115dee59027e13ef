package com.nx.android.game

import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.displayCutoutPadding
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.data.CheatSettings
import com.nx.android.data.FrameGenSettings
import com.nx.android.data.PadPlayers
import com.nx.android.data.hasGyroscope
import com.nx.android.game.hud.HudOverlay
import com.nx.android.game.input.PadEditor
import com.nx.android.game.input.PadView
import com.nx.android.game.overlay.GameDrawer
import com.nx.android.game.overlay.TextPrompt
import com.nx.android.input.GamepadScan
import com.nx.android.input.PadAssignment
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class GameActivity : ComponentActivity(), SurfaceHolder.Callback {

    private lateinit var padView: PadView

    /**
     * The empty default is passed to the HUD as is.
     */
    private var packPath: String = ""

    private var fgSettings: FrameGenSettings? = null

    /**
     * When this is null, the drawer is shown a default PadAssignment and assignment changes are
     * not saved. The mapping and pad visibility are still refreshed.
     */
    private var padPlayers: PadPlayers? = null

    /**
     * When this is null, cheatsOn reports off, because null == true is false.
     */
    private var cheatSettings: CheatSettings? = null

    // Lays out the pause overlay, the HUD, the drawer, the pad editor and the text prompt
    // over the game screen.
    @Composable
    private fun DrawerRoot() {
        val paused = getPaused()
        val drawerOpen = getDrawerOpen()
        val editor = getEditorOpen()
        val hudStats = getHudStats()
        val hudDevice = getHudDevice()
        val hudFields = getHudFields()
        val hudFahrenheit = getHudFahrenheit()
        // Subscribes so the drawer recomposes when connected gamepads change.
        GamepadScan.devices.collectAsState()
        Box(Modifier.fillMaxSize()) {
            if (paused) {
                val interaction = remember { MutableInteractionSource() }
                // This is the first child, so the HUD, drawer, editor and prompt draw above the
                // dim layer. A tap anywhere on it resumes.
                Box(
                    Modifier.fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.6f))
                        .clickable(interactionSource = interaction, indication = null) {
                            setPaused(false)
                            // 1 is the value onResume also sends; onPause sends 0.
                            Native.lifecycle(1)
                        },
                    contentAlignment = Alignment.Center,
                ) { Text(getLocale().str(R.string.drawer_paused_overlay), color = Color.White, style = MaterialTheme.typography.titleLarge) }
            }
            // The label lambda yields null when fgSettings is missing or frame generation is off.
            // A multiplier of 2 gives "LSFG 2x".
            HudOverlay(
                hudStats, hudDevice, hudFields, hudFahrenheit,
                { fgSettings?.load()?.takeIf { it.on }?.let { "LSFG ${it.mult}x" } },
                getLocale().str(R.string.hud_charging), packPath,
                // Below the display cutout.
                Modifier.align(Alignment.TopCenter).displayCutoutPadding().padding(top = 8.dp),
            )
            // Settings, pad and HUD values go in as lambdas or function references, so the drawer
            // reads them when it needs them. padView is only touched when one of them runs.
            GameDrawer(
                paused = paused,
                open = drawerOpen,
                onOpenChange = { open -> if (open) openDrawer() else setDrawerOpen(false) },
                fgSettings = fgSettings,
                onOverlayShared = { saveRatePin(it) },
                motion = ::motionState,
                motionHardware = hasGyroscope(this@GameActivity),
                onMotionChange = ::saveMotion,
                padVisible = { padView.shown },
                onToggleVisibility = { shown -> padView.shown = shown },
                opacity = { padView.opacity },
                onOpacityChange = { pct -> padView.opacity = pct },
                style = { padView.style },
                onStyleChange = { style -> padView.style = style },
                hudStats = ::getHudStats,
                onHudStats = ::saveHudStats,
                hudDevice = ::getHudDevice,
                onHudDevice = ::saveHudDevice,
                hudFields = ::getHudFields,
                onHudField = ::saveHudFields,
                hudFahrenheit = ::getHudFahrenheit,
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
                extSupported = { getExternalSupported() },
                extOn = ::getExternalOn,
                onExtHint = { externalScreenAttached() },
                onExternal = ::setExternal,
                cheatsOn = { cheatSettings?.master() == true },
                onCheatsMaster = ::setCheatsMaster,
                onToggleCheat = ::setCheat,
                cheatStatus = { getCheatStatus() },
                onDownloadCheats = { downloadCheats() },
                onPause = {
                    setPaused(true)
                    Native.lifecycle(0)
                },
                onResume = {
                    setPaused(false)
                    Native.lifecycle(1)
                },
                onShutdown = {
                    setDrawerOpen(false)
                    endProcess()
                },
            )
            // The editor comes after the drawer, so it draws above it. Only the text prompt draws
            // higher.
            if (editor) {
                PadEditor(
                    controls = { padView.controls() },
                    onMove = { i, cx, cy -> padView.moveControl(i, cx, cy) },
                    onDrop = { i, cx, cy -> padView.dropControl(i, cx, cy) },
                    onPreviewSize = { i, w -> padView.previewSize(i, w) },
                    onCommitSize = { i, w -> padView.commitSize(i, w) },
                    onCancelResize = { i -> padView.cancelPreview(i) },
                    onHide = { i -> padView.hideControl(i) },
                    onShow = { i -> padView.showControl(i) },
                    onDone = { closeEditor() },
                )
            }
            // Modal text prompt, keyed by its title and text.
            getTextReq()?.let { req ->
                key(req.title + req.text) {
                    // Cancelling submits false with an empty string; confirming submits true with
                    // the entered value.
                    TextPrompt(
                        req.title, req.text, req.max,
                        { value -> submitText(true, value) },
                        { submitText(false, "") },
                    )
                }
            }
        }
    }
}
