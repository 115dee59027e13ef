/*
 * Builds the in-game side drawer: a dimmed scrim holding a fixed-width glass sheet with pause or
 * resume, exit, a row of tab icons and the selected tab's settings. GameDrawer probes once which
 * Native calls exist, keeps remembered state for the values the engine holds and passes that state
 * to pollGameState in an effect keyed on open. The tab composables draw from plain values and
 * report changes through callbacks; GameDrawer writes its own state before forwarding, so a change
 * shows at once rather than after the next poll. The state and the effect stay set up while the
 * drawer is closed; only the sheet is skipped.
 */
package com.nx.android.game.overlay

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.core.ui.components.CapsuleButton
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.NoteRow
import com.nx.android.core.ui.components.PickRow
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.components.Section
import com.nx.android.core.ui.components.SwitchRow
import com.nx.android.core.ui.theme.GlassSheet
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.FrameGenKnobs
import com.nx.android.data.FrameGenSettings
import com.nx.android.data.RatePin
import com.nx.android.game.Cheat
import com.nx.android.game.CheatDownload
import com.nx.android.game.CheatStatus
import com.nx.android.game.Native
import com.nx.android.game.hud.HudData
import com.nx.android.game.hud.HudField
import com.nx.android.game.input.PadStyle
import com.nx.android.input.GamepadScan
import com.nx.android.input.PadAssignment
import kotlin.math.roundToInt

/**
 * The in-game drawer: pause, resume and exit on top, then one tab per [DrawerTab]. Values the
 * engine keeps are read back by [pollGameState] while the drawer is open; everything else comes
 * through the getters and goes out through the callbacks.
 */
@Composable
fun GameDrawer(
    paused: Boolean,
    open: Boolean,
    onOpenChange: (Boolean) -> Unit,
    fgSettings: FrameGenSettings?,
    onRatePin: (RatePin) -> Unit,
    motion: () -> Int,
    motionHardware: Boolean,
    onMotionChange: (Boolean, Boolean) -> Unit,
    padVisible: () -> Boolean,
    onToggleVisibility: (Boolean) -> Unit,
    opacity: () -> Int,
    onOpacityChange: (Int) -> Unit,
    style: () -> PadStyle,
    onStyleChange: (PadStyle) -> Unit,
    hudStats: () -> Boolean,
    onHudStats: (Boolean) -> Unit,
    hudDevice: () -> Boolean,
    onHudDevice: (Boolean) -> Unit,
    hudFields: () -> Set<HudField>,
    onHudField: (Set<HudField>) -> Unit,
    hudFahrenheit: () -> Boolean,
    onHudFahrenheit: (Boolean) -> Unit,
    pads: () -> List<GamepadScan.Info>,
    assignment: () -> PadAssignment,
    onAssignment: (PadAssignment) -> Unit,
    onEditControls: () -> Unit,
    onResetLayout: () -> Unit,
    extSupported: () -> Boolean,
    extOn: () -> Boolean,
    extAttached: () -> Boolean,
    onExternal: (Boolean) -> Unit,
    cheatsOn: () -> Boolean,
    onCheatsMaster: (Boolean) -> Unit,
    onToggleCheat: (Int, Boolean) -> Unit,
    cheatStatus: () -> CheatStatus,
    onDownloadCheats: () -> Unit,
    onPause: () -> Unit,
    onResume: () -> Unit,
    onShutdown: () -> Unit,
) {
    val context = LocalContext.current
    // What the engine answers to at all; a bridge without the call leaves its rows out.
    val rateOk = remember { runCatching { Native.perfPinGet() }.isSuccess }
    // Each probe runs once, when GameDrawer enters the composition. runCatching catches any
    // Throwable, so a call that throws marks that feature as unsupported instead of crashing the
    // drawer.
    val audioOk = remember { runCatching { Native.audioGet() }.isSuccess }
    val turboOk = remember { runCatching { Native.gpuTurboGet() }.isSuccess }
    val cheatsOk = remember { runCatching { Native.cheatsList() }.isSuccess }
    // The frame-generation tab reads this status string through HudData.fgState.
    val status = remember { mutableStateOf("") }
    val ratePin = remember { mutableStateOf(0) }
    // The motion state is seeded from motion() once and kept as a bitmask: bit 0 means on and bit
    // 1 means raw.
    val motionState = remember { mutableIntStateOf(motion()) }
    // Until pollGameState writes a real value, the audio choice shows as following the system.
    val audioId = remember { mutableIntStateOf(AUDIO_FOLLOW_SYSTEM) }
    val turbo = remember { mutableStateOf(GpuTurbo.OFF) }
    val tick = remember { mutableIntStateOf(0) }
    val audioDevices = remember { mutableStateOf(emptyList<AudioOutput>()) }
    // The pad list starts as a snapshot from pads(); pollGameState receives both the getter and
    // this holder.
    val padsState = remember { mutableStateOf(pads()) }
    val extAvailable = remember { mutableStateOf(false) }
    val cheats = remember { mutableStateOf(emptyList<Cheat>()) }
    // The cheats master switch and the player assignment start from their getters and are
    // afterwards changed by the handlers below.
    val cheatsMaster = remember { mutableStateOf(cheatsOn()) }
    val players = remember { mutableStateOf(assignment()) }
    // Keyed on open, the effect restarts with the new value each time the drawer opens or closes.
    // The state holders are passed in so the poll can write to them directly.
    LaunchedEffect(open) {
        pollGameState(
            open, rateOk, motionHardware, audioOk, turboOk, extSupported, cheatsOk, cheatsOn,
            status, ratePin, motion, motionState, audioId, turbo, tick, context, audioDevices,
            pads, padsState, extAttached, extAvailable, cheats, cheatsMaster,
        )
    }
    // The early return comes after every remember and the effect, so those keep their slots and
    // values while the drawer is closed.
    if (!open) return
    // The tab is remembered below the early return, so it leaves the composition on close and the
    // drawer always reopens on PERF.
    var tab by remember { mutableStateOf(DrawerTab.PERF) }
    // A tap beside the sheet closes the drawer; taps on the sheet stay on it.
    Box(
        Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.35f))
            .clickable(remember { MutableInteractionSource() }, null) { onOpenChange(false) },
    ) {
        // Both clickables pass a null indication, so neither the scrim nor the sheet shows a
        // ripple; the sheet's empty handler only takes the tap.
        GlassSheet(
            Modifier.fillMaxHeight().width(400.dp).padding(12.dp)
                .clickable(remember { MutableInteractionSource() }, null) {},
            0.94f,
        ) {
            Column(Modifier.padding(14.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // Exactly one of the two capsule buttons is shown, chosen by paused.
                    if (paused) CapsuleButton(stringResource(R.string.drawer_resume_game), onResume)
                    else CapsuleButton(stringResource(R.string.drawer_pause_game), onPause)
                    QuietButton(stringResource(R.string.drawer_exit), onShutdown)
                }
                // Seven tabs do not fit with their names: the icons name them, the open one is titled below.
                Row(Modifier.fillMaxWidth()) {
                    // Each tab cell takes an equal share of the row through weight(1f); the
                    // selected icon is tinted cream and the others use onSurfaceVariant.
                    for (t in DrawerTab.entries) {
                        Box(Modifier.weight(1f).clickable { tab = t }.padding(vertical = 8.dp), contentAlignment = Alignment.Center) {
                            Icon(t.icon, stringResource(t.label),
                                tint = if (t == tab) NxPalette.cream else MaterialTheme.colorScheme.onSurfaceVariant)
                        }
                    }
                }
                Text(stringResource(tab.label), style = MaterialTheme.typography.titleMedium, color = NxPalette.cream)
                Column(Modifier.fillMaxWidth().verticalScroll(rememberScrollState())) {
                    when (tab) {
                        // The turbo value is written locally before the native call, and a failing
                        // gpuTurboSet is swallowed by runCatching, so the picker keeps the chosen
                        // value either way.
                        DrawerTab.PERF -> PerfTab(rateOk, ratePin.value, onRatePin, turboOk, turbo.value,
                            { turbo.value = it; runCatching { Native.gpuTurboSet(it) } },
                            extSupported(), extOn(), extAvailable.value, onExternal)
                        DrawerTab.HUD -> HudTab(hudStats(), onHudStats, hudFields(), onHudField, hudFahrenheit(),
                            onHudFahrenheit, hudDevice(), onHudDevice)
                        // The tab receives the frame-generation state decoded from the polled
                        // status string, not a live value of its own.
                        DrawerTab.FRAMEGEN -> FrameGenTab(fgSettings, HudData.fgState(status.value))
                        // The motion callback encodes the two switches back into the bitmask
                        // before forwarding. For example, on with raw off gives 1, and both on
                        // gives 3.
                        DrawerTab.CONTROLS -> ControlsTab(padVisible(), onToggleVisibility, opacity(), onOpacityChange,
                            style(), onStyleChange, onEditControls, onResetLayout, motionHardware, motionState.intValue,
                            { on, raw -> motionState.intValue = (if (on) 1 else 0) or (if (raw) 2 else 0); onMotionChange(on, raw) })
                        // The audio choice follows the turbo pattern: local state first, then a
                        // native call whose failure is ignored.
                        DrawerTab.AUDIO -> AudioTab(audioOk, audioId.intValue, audioDevices.value) {
                            audioId.intValue = it; runCatching { Native.audioSet(it) }
                        }
                        // The new assignment is stored locally before onAssignment, so the pickers
                        // show it straight away.
                        DrawerTab.PLAYERS -> PlayersTab(padsState.value, players.value) { players.value = it; onAssignment(it) }
                        // The cheat list is copied with only index i changed, so compose sees a
                        // new list and redraws that switch before onToggleCheat runs.
                        DrawerTab.CHEATS -> CheatsTab(cheatsOk, cheatsMaster.value, {
                            cheatsMaster.value = it; onCheatsMaster(it)
                        }, cheats.value, { i, on ->
                            cheats.value = cheats.value.mapIndexed { k, c -> if (k == i) c.copy(on = on) else c }
                            onToggleCheat(i, on)
                        }, cheatStatus(), onDownloadCheats)
                    }
                }
            }
        }
    }
}

@Composable
private fun PerfTab(
    rateOk: Boolean, pin: Int, onPin: (RatePin) -> Unit, turboOk: Boolean, turbo: String, onTurbo: (String) -> Unit,
    extSupported: Boolean, extOn: Boolean, extAvailable: Boolean, onExternal: (Boolean) -> Unit,
) {
    Section(stringResource(R.string.drawer_group_rate)) {
        // Each pin becomes a key and label pair, with 0 labelled as following the game. For
        // example, 60 becomes ("60", "60 fps"). The chosen key is parsed back with toInt into a
        // RatePin.
        if (rateOk) PickRow(
            stringResource(R.string.drawer_rate_row),
            RatePin.PINS.map { it.toString() to if (it == 0) stringResource(R.string.drawer_follow_game) else "$it fps" },
            pin.toString(), { onPin(RatePin(it.toInt())) }, stringResource(R.string.drawer_follow_game),
            stringResource(R.string.drawer_rate_hint),
        ) else NoteRow(stringResource(R.string.drawer_device_unsupported))
    }
    Section(stringResource(R.string.drawer_group_picture)) {
        // The turbo options are keyed by the GpuTurbo constants, which are the same string values
        // that turbo holds and onTurbo receives.
        if (turboOk) PickRow(
            stringResource(R.string.drawer_gpu_turbo),
            listOf(GpuTurbo.OFF to stringResource(R.string.drawer_gpu_turbo_off),
                GpuTurbo.ON to stringResource(R.string.drawer_gpu_turbo_on),
                GpuTurbo.AUTO to stringResource(R.string.drawer_gpu_turbo_auto)),
            turbo, onTurbo, stringResource(R.string.drawer_gpu_turbo_off), stringResource(R.string.drawer_gpu_turbo_hint),
        ) else NoteRow(stringResource(R.string.drawer_device_unsupported))
    }
    Section(stringResource(R.string.drawer_group_display)) {
        // The switch stays usable whether or not a display is attached; only its hint changes with
        // extAvailable.
        if (extSupported) SwitchRow(
            stringResource(R.string.drawer_external_display), extOn,
            stringResource(if (extAvailable) R.string.drawer_external_hint else R.string.drawer_external_no_display),
            onExternal,
        ) else NoteRow(stringResource(R.string.drawer_device_unsupported))
    }
}

@Composable
private fun HudTab(
    stats: Boolean, onStats: (Boolean) -> Unit, fields: Set<HudField>, onFields: (Set<HudField>) -> Unit,
    fahrenheit: Boolean, onFahrenheit: (Boolean) -> Unit, device: Boolean, onDevice: (Boolean) -> Unit,
) {
    SwitchRow(stringResource(R.string.hud_stats), stats, stringResource(R.string.drawer_hud_stats_hint), onStats)
    // The field switches and the temperature unit are shown only while stats are on.
    if (stats) Section(stringResource(R.string.hud_fields)) {
        for (f in HudField.entries) {
            // Toggling returns a new set rather than changing the old one. For example, {FPS} plus
            // CPU gives {FPS, CPU}.
            SwitchRow(stringResource(FIELD_LABELS.getValue(f)), f in fields) { on -> onFields(if (on) fields + f else fields - f) }
        }
        SwitchRow(stringResource(R.string.hud_temp_unit), fahrenheit, onChange = onFahrenheit)
    }
    SwitchRow(stringResource(R.string.hud_device), device, stringResource(R.string.drawer_hud_device_hint), onDevice)
}

/**
 * getValue throws for a HudField that has no entry here, so each HudField needs a label in this
 * map.
 */
private val FIELD_LABELS = mapOf(
    HudField.FPS to R.string.hud_field_fps, HudField.FRAME_TIME to R.string.hud_field_ft,
    HudField.CPU to R.string.hud_field_cpu, HudField.GPU to R.string.hud_field_gpu,
    HudField.APP_RAM to R.string.hud_field_ram, HudField.SYS_RAM to R.string.hud_field_mem,
    HudField.TEMP to R.string.hud_field_temp, HudField.POWER to R.string.hud_field_power,
)

/** Frame generation: needs the title's settings and Lossless.dll (state -1 means no DLL). */
@Composable
private fun FrameGenTab(settings: FrameGenSettings?, state: Int?) {
    // NoteRow returns Unit, so returning it ends the tab after the note.
    if (settings == null) return NoteRow(stringResource(R.string.drawer_no_framegen))
    if (state == HudData.FG_UNAVAILABLE) {
        Section(stringResource(R.string.drawer_no_dll)) { Hint(stringResource(R.string.drawer_choose_dll_hint)) }
        return
    }
    // The knobs are loaded from settings once, when this tab first composes, and then changed only
    // through set.
    var knobs by remember { mutableStateOf(settings.load()) }
    // set keeps three things in step: the local knobs that drive the UI, the saved settings and
    // the engine. A failing native call is ignored, and the trailing Unit gives the lambda a Unit
    // result.
    val set = { k: FrameGenKnobs ->
        knobs = k
        settings.save(k)
        runCatching { Native.frameGenSet(k.on, k.mult, k.target, k.flow) }
        Unit
    }
    SwitchRow(stringResource(R.string.drawer_tab_framegen), knobs.on, stringResource(R.string.drawer_fg_hint)) { set(knobs.copy(on = it)) }
    // States other than generating and waiting for stable frames show no hint.
    when (state) {
        HudData.FG_GENERATING -> Hint(stringResource(R.string.drawer_generating))
        HudData.FG_ON -> Hint(stringResource(R.string.drawer_waiting_stable))
    }
    // While frame generation is off, the three pickers are hidden, but their saved values stay as
    // they are.
    if (!knobs.on) return
    // Multipliers are keyed by their number and labelled with an x; for example, 2 becomes ("2",
    // "2x").
    PickRow(stringResource(R.string.drawer_multiplier), FrameGenKnobs.MULTS.map { "$it" to "${it}x" }, "${knobs.mult}",
        { set(knobs.copy(mult = it.toInt())) }, "${knobs.mult}x")
    // A target of 0 is labelled off, and the row's fallback label is auto.
    PickRow(stringResource(R.string.drawer_target_fps),
        FrameGenKnobs.TARGETS.map { "$it" to if (it == 0) stringResource(R.string.drawer_off) else "$it fps" },
        "${knobs.target}", { set(knobs.copy(target = it.toInt())) }, stringResource(R.string.drawer_auto))
    PickRow(stringResource(R.string.drawer_flow_quality), FrameGenKnobs.FLOWS.map { "$it" to "$it%" }, "${knobs.flow}",
        { set(knobs.copy(flow = it.toInt())) }, "${knobs.flow}%")
}

@Composable
private fun ControlsTab(
    visible: Boolean, onVisible: (Boolean) -> Unit, opacity: Int, onOpacity: (Int) -> Unit,
    style: PadStyle, onStyle: (PadStyle) -> Unit, onEdit: () -> Unit, onReset: () -> Unit,
    motionHardware: Boolean, motion: Int, onMotion: (Boolean, Boolean) -> Unit,
) {
    Section(stringResource(R.string.drawer_group_pad)) {
        SwitchRow(stringResource(R.string.drawer_virtual_pad), visible, onChange = onVisible)
        // The slider moves a local copy, and onOpacity is called only on release, with the rounded
        // value. For example, a drag ending at 42.6 sends 43.
        var pct by remember { mutableStateOf(opacity.toFloat()) }
        Text("${stringResource(R.string.drawer_pad_opacity)} ${pct.roundToInt()}%", style = MaterialTheme.typography.bodyMedium)
        Slider(pct, { pct = it }, valueRange = 0f..100f, onValueChangeFinished = { onOpacity(pct.roundToInt()) })
        // The styles are keyed by PadStyle.key, and the chosen key is mapped back through
        // PadStyle.of.
        PickRow(stringResource(R.string.drawer_pad_style),
            listOf(PadStyle.PACK.key to stringResource(R.string.drawer_pad_style_pack),
                PadStyle.DEFAULT.key to stringResource(R.string.drawer_pad_style_default)),
            style.key, { onStyle(PadStyle.of(it)) }, stringResource(R.string.drawer_pad_style_pack))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            QuietButton(stringResource(R.string.drawer_layout_editor), onEdit)
            QuietButton(stringResource(R.string.drawer_pad_reset_layout), onReset)
        }
    }
    Section(stringResource(R.string.drawer_group_motion)) {
        // Without gyro hardware, the motion section shows only a note.
        if (!motionHardware) return@Section NoteRow(stringResource(R.string.motion_no_gyro))
        // Bit 0 of motion means on and bit 1 means raw, so 3 turns both on and 2 leaves motion
        // off.
        val on = motion and 1 != 0
        val raw = motion and 2 != 0
        SwitchRow(stringResource(R.string.motion_on), on, stringResource(R.string.motion_on_note)) { onMotion(it, raw) }
        // The raw switch appears only while motion is on. Turning motion off passes the current
        // raw flag through unchanged.
        if (on) SwitchRow(stringResource(R.string.motion_raw), raw, stringResource(R.string.motion_raw_note)) { onMotion(on, it) }
    }
}

@Composable
private fun AudioTab(ok: Boolean, id: Int, devices: List<AudioOutput>, onPick: (Int) -> Unit) {
    if (!ok) return NoteRow(stringResource(R.string.drawer_audio_unsupported))
    val kinds = mapOf(
        AudioOutputKind.SPEAKER to stringResource(R.string.drawer_audio_speaker),
        AudioOutputKind.WIRED to stringResource(R.string.drawer_audio_wired),
        AudioOutputKind.BLUETOOTH to stringResource(R.string.drawer_audio_bluetooth),
        AudioOutputKind.EXTERNAL to stringResource(R.string.drawer_audio_external),
    )
    val follow = stringResource(R.string.drawer_audio_follow)
    // The first entry is the follow-system sentinel. Each device is labelled by its kind and
    // product name, and a null name is dropped by listOfNotNull. getValue requires every device
    // kind to be one of the four mapped above.
    PickRow(
        stringResource(R.string.drawer_audio_output),
        listOf("$AUDIO_FOLLOW_SYSTEM" to follow) +
            devices.map { d -> "${d.id}" to listOfNotNull(kinds.getValue(d.kind), d.productName).joinToString(" · ") },
        "$id", { onPick(it.toInt()) }, follow,
    )
}

/** Each connected pad is pinned to a player, or left to take the first free slot ("auto"). */
@Composable
private fun PlayersTab(pads: List<GamepadScan.Info>, assignment: PadAssignment, onAssignment: (PadAssignment) -> Unit) {
    NoteRow(stringResource(R.string.drawer_players_note))
    // With no pads connected, only the note and this hint are shown.
    if (pads.isEmpty()) return Hint(stringResource(R.string.drawer_player_none))
    // The options are "auto" followed by keys "0" to "3", labelled as players 1 to 4.
    val players = listOf("auto" to stringResource(R.string.drawer_player_auto)) +
        (0..3).map { "$it" to stringResource(R.string.drawer_player_n, it + 1) }
    for (pad in pads) {
        val key = pad.profileKey
        // The pad's current slot is the first of the four slots that holds its profile key; if
        // none does, it shows as auto.
        val slot = (0..3).firstOrNull { assignment.padOf(it) == key }
        PickRow(pad.name, players, slot?.toString() ?: "auto", { pick ->
            onAssignment(pick.toIntOrNull()?.let { assignment.assign(it, key) } ?: assignment.run {
                val keep = { s: String -> if (s == key) "" else s }
                PadAssignment(keep(p1), keep(p2), keep(p3), keep(p4))
            })
        }, stringResource(R.string.drawer_player_auto))
    }
}

@Composable
private fun CheatsTab(
    ok: Boolean, master: Boolean, onMaster: (Boolean) -> Unit, cheats: List<Cheat>, onToggle: (Int, Boolean) -> Unit,
    status: CheatStatus, onDownload: () -> Unit,
) {
    // Without the native cheats call, only the unsupported note is shown.
    if (!ok) return NoteRow(stringResource(R.string.drawer_cheats_unsupported))
    SwitchRow(stringResource(R.string.drawer_cheats_master), master, stringResource(R.string.drawer_cheats_master_hint), onMaster)
    when {
        !master -> Hint(stringResource(R.string.drawer_cheats_off_hint))
        // With the master switch on and no cheats, the hint depends on whether cheats were already
        // downloaded.
        cheats.isEmpty() -> Hint(stringResource(if (status.downloaded) R.string.drawer_cheats_none else R.string.drawer_cheats_get_hint))
        // A cheat with a reason can't be used: it shows the reason and keeps its switch off.
        else -> cheats.forEachIndexed { i, c ->
            SwitchRow(c.name, c.on, c.why.ifEmpty { null }) { on -> if (!c.broken) onToggle(i, on) }
        }
    }
    // The credit line appears only when the status carries a credit.
    if (status.credit.isNotEmpty()) Hint(stringResource(R.string.drawer_cheats_credit, status.credit))
    DownloadRow(status, onDownload)
}

/** What the last download came to, and the button for the next. */
@Composable
private fun DownloadRow(status: CheatStatus, onDownload: () -> Unit) {
    // Only NO_BUILD and NO_USABLE add a note above the hint; every other outcome shows just the
    // hint.
    when (status.download) {
        CheatDownload.NO_BUILD -> NoteRow(stringResource(R.string.drawer_cheats_no_build))
        CheatDownload.NO_USABLE -> NoteRow(stringResource(R.string.drawer_cheats_no_usable))
        else -> {}
    }
    Hint(stringResource(when (status.download) {
        CheatDownload.FAILED -> R.string.drawer_cheats_failed_hint
        CheatDownload.NO_BUILD -> R.string.drawer_cheats_no_build_hint
        CheatDownload.NO_USABLE -> R.string.drawer_cheats_no_usable_hint
        else -> R.string.drawer_cheats_download_hint
    }))
    // The branch order sets precedence: downloading and failed take priority over already
    // downloaded.
    val button = when {
        status.download == CheatDownload.DOWNLOADING -> R.string.drawer_cheats_downloading
        status.download == CheatDownload.FAILED -> R.string.drawer_cheats_retry
        status.downloaded -> R.string.drawer_cheats_redownload
        else -> R.string.drawer_cheats_download
    }
    // The button stays disabled while a download runs, even when canDownload is true.
    QuietButton(stringResource(button), onDownload,
        enabled = status.canDownload && status.download != CheatDownload.DOWNLOADING)
}
