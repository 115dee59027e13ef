/*
 * Draws an in-game HUD in Compose: a performance bar above a device and version line, each shown
 * on its own flag. PerfHud polls native frame counters once a second. HudData.stats turns the
 * difference between the previous and current host samples into FPS and frame time, which are
 * merged into a HudSampler snapshot; HudData then renders that snapshot as lines colored by role.
 * The device line is built once per pack path from the app version, the pack's driver, the device
 * model, the SoC and the Android release.
 */
package com.nx.android.game.hud

import android.content.Context
import android.os.Build
import android.os.SystemClock
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.AppVersion
import com.nx.android.data.drivers.Drivers
import com.nx.android.data.playback.PackEnvStore
import com.nx.android.game.Native
import java.io.File
import kotlinx.coroutines.delay

/**
 * The in-emulation HUD stack: the live performance bar ([PerfHud]) stacked above a single-line
 * device line ([DeviceLine]). Each part is toggled independently.
 */
@Composable
fun HudOverlay(
    enabled: Boolean,
    deviceLine: Boolean,
    fields: Set<HudField>,
    fahrenheit: Boolean,
    engineLabel: () -> String?,
    chargingText: String,
    packPath: String?,
    modifier: Modifier = Modifier,
) {
    Column(modifier, verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
        if (enabled) PerfHud(fields, fahrenheit, engineLabel, chargingText)
        if (deviceLine) DeviceLine(packPath)
    }
}

@Composable
private fun PerfHud(
    fields: Set<HudField>,
    fahrenheit: Boolean,
    engineLabel: () -> String?,
    chargingText: String,
) {
    val ctx = LocalContext.current
    // The sample stays null until the first tick, so nothing is drawn before then; prevHost and
    // prevAt hold the last valid host sample and when it was taken.
    var sample by remember { mutableStateOf<HudSample?>(null) }
    var prevHost by remember { mutableStateOf<HostSample?>(null) }
    var prevAt by remember { mutableLongStateOf(0L) }

    // Refresh once a second. FPS / frame time come from the native counters via JNI;
    // the other metrics come from HudSampler.
    LaunchedEffect(fields) {
        // Keyed on fields, so changing the field set cancels and restarts this loop while the
        // remembered previous sample survives; the loop otherwise ends only when the composable
        // leaves composition.
        while (true) {
            val now = SystemClock.elapsedRealtime()
            // Any JNI failure becomes null and falls through to the sampler-only branch.
            val h = runCatching { Native.perfSample() }.getOrNull()
            // At least five values are needed; any beyond the fifth are ignored.
            sample = if (h != null && h.size >= 5) {
                val host = HostSample(h[0], h[1], h[2], h[3], h[4])
                // The interval is wall time between valid samples, e.g. ticks at 5000 and 6010 ms
                // pass 1010.
                val st = HudData.stats(prevHost, host, now - prevAt)
                // Updated only on valid samples, so after a gap the next interval spans the whole
                // gap.
                prevHost = host
                prevAt = now
                // The sampler's snapshot supplies the other metrics; the frame fields are replaced
                // here, and a failed frameGenStatus call passes null to fgState.
                HudSampler.take(ctx, fields).copy(
                    gameFps = st.gameFps, presentedFps = st.presentedFps, frameMs = st.frameMs,
                    fgState = HudData.fgState(runCatching { Native.frameGenStatus() }.getOrNull()),
                )
            } else {
                // No native sample this instant — still show the sampler fields.
                HudSampler.take(ctx, fields)
            }
            delay(1000)
        }
    }
    // Nothing to render → no bar.
    val lines = sample?.let { s -> HudData.render(s, fields, fahrenheit, engineLabel(), chargingText) }.orEmpty()
    if (lines.isEmpty()) return

    Row(
        Modifier
            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        for (line in lines) {
            Text(
                line.text,
                color = line.role.color(),
                fontFamily = FontFamily.Monospace,
                style = MaterialTheme.typography.bodySmall,
                textAlign = TextAlign.Center,
            )
        }
    }
}

/** Device / version line: `nx2androidX x.y.z · <driver> · <device> · <SoC> · Android <ver>`. */
@Composable
private fun DeviceLine(packPath: String?) {
    val ctx = LocalContext.current
    // Keyed on packPath, so the driver list and pack env are read again only when the path
    // changes.
    val text = remember(packPath) { deviceLine(ctx, packPath) }
    if (text.isEmpty()) return
    Row(
        Modifier
            .background(Color.Black.copy(alpha = 0.45f), RoundedCornerShape(8.dp))
            .padding(horizontal = 10.dp, vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp, Alignment.CenterHorizontally),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text,
            color = Color(0xFFEDEDF0),
            fontFamily = FontFamily.Monospace,
            style = MaterialTheme.typography.bodySmall,
            textAlign = TextAlign.Center,
        )
    }
}

/** Parts of the device line, joined with " · ". */
private fun deviceLine(ctx: Context, packPath: String?): String {
    val parts = mutableListOf<String>()
    // An empty version string drops the version part entirely.
    AppVersion.of(ctx).takeIf { it.isNotEmpty() }?.let { parts += "nx2androidX $it" }
    driverLabel(ctx, packPath)?.let { parts += it }
    Build.MODEL.takeIf { it.isNotEmpty() }?.let { parts += it }
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
        Build.SOC_MODEL.takeIf { it.isNotEmpty() }?.let { parts += it }   // API 31+; skip if empty
    }
    parts += "Android ${Build.VERSION.RELEASE}"
    // For example, parts "nx2androidX A", "B", "C" and "Android D" join as "nx2androidX A · B · C
    // · Android D".
    return parts.joinToString(" · ")
}

/** Label of the driver this title loads (the library path from the pack env), or the library's
 *  file name when no installed driver matches. Null when it can't be determined. */
private fun driverLabel(ctx: Context, packPath: String?): String? {
    if (packPath.isNullOrEmpty()) return null
    // The second value of the pair from PackEnvStore is the library path; a read failure or a
    // blank path yields null.
    val rootLib = runCatching { PackEnvStore.current(File(packPath)).second }.getOrNull()
        ?.takeIf { it.isNotBlank() } ?: return null
    // A failing driver listing counts as no installed drivers, and the match is an exact string
    // comparison of absolute paths.
    val driver = runCatching { Drivers.list(ctx) }.getOrDefault(emptyList())
        .firstOrNull { it.library.absolutePath == rootLib }
    // With no match, a path such as /a/b/libx.so is shown as libx.so.
    return driver?.label ?: File(rootLib).name
}

/** Role → palette color. */
private fun HudRole.color(): Color = when (this) {
    HudRole.PLAIN  -> Color(0xFFEDEDF0)
    HudRole.ACCENT -> NxPalette.brand
    HudRole.GOOD   -> NxPalette.ready
    HudRole.WARN   -> NxPalette.building
    HudRole.BAD    -> NxPalette.danger
}
