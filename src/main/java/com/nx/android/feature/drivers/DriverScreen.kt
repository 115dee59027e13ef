/*
 * Shows a modal sheet over a dimmed backdrop that lists driver releases, each with its install
 * status and, where allowed, a download action. DriverRoute collects DriverViewModel's uiState and
 * passes back-press, close, download and message-dismiss handlers into DriverScreen, which draws
 * everything from the DriverUiState it is given and keeps no state of its own. Each release row's
 * status comes from three comparisons against that state: installed by metadata name, working by
 * the file being processed, and shipped by the packaged release file. A result message from the
 * last operation shows below the list until it is tapped.
 */
package com.nx.android.feature.drivers

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.android.R
import com.nx.android.core.ui.failureText
import com.nx.android.core.ui.LocalAppLocale
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.components.StatusDot
import com.nx.android.core.ui.theme.GlassSheet
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.domain.drivers.DriverNote
import com.nx.android.domain.drivers.DriverRelease

@Composable
fun DriverRoute(
  onClose: () -> Unit,
  model: DriverViewModel = hiltViewModel(),
) {
  // Collection is lifecycle-aware, so updates pause while the screen is not at least started and
  // resume with the latest value.
  val state by model.uiState.collectAsStateWithLifecycle()
  // System back closes the screen, just like the close button and a tap on the backdrop.
  BackHandler(onBack = onClose)
  DriverScreen(
    state = state,
    onClose = onClose,
    onDownload = model::download,
    onDismissMessage = model::dismissMessage,
  )
}

@Composable
fun DriverScreen(
  state: DriverUiState,
  onClose: () -> Unit,
  onDownload: (DriverRelease) -> Unit,
  onDismissMessage: () -> Unit,
) {
  // Screen strings are resolved through t.str, but the per-release note further down goes through
  // stringResource instead.
  val t = LocalAppLocale.current

  // Tapping the dimmed backdrop closes the screen.
  Box(
    modifier =
      Modifier
        .fillMaxSize()
        .background(Color.Black.copy(alpha = 0.60f))
        .clickable { onClose() },
    contentAlignment = Alignment.Center,
  ) {
    // The sheet takes 90% of the backdrop in each direction.
    GlassSheet(
      Modifier.fillMaxSize(0.90f).clickable(enabled = false) {},
      0.97f,
    ) {
      Column(
        modifier = Modifier.fillMaxSize().padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
      ) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
          Text(
            t.str(R.string.driver_section),
            Modifier.weight(1f),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.Bold,
          )
          QuietButton(t.str(R.string.common_close), onClose)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)

        Text(
          t.str(R.string.driver_where),
          color = MaterialTheme.colorScheme.onSurfaceVariant,
          style = MaterialTheme.typography.bodyMedium,
        )

        // Only this inner column scrolls, so the title row, divider and hint above it stay in
        // place.
        Column(
          modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()),
          verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
          for (release in state.releases) {
            // Installed status matches the release's metaName against the installed entries' name,
            // not its file.
            val installed = state.installed.any { it.name == release.metaName }
            val working = state.workingFile == release.file
            val shipped = release.file == state.shippedReleaseFile
            Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(10.dp)) {
              StatusDot(if (installed) NxPalette.ready else NxPalette.unbuilt)
              Column(Modifier.weight(1f)) {
                Text(release.title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.bodyMedium)
                Hint(stringResource(release.note.toResource()), fontSize = 11.sp)
              }
              when {
                // Branch order sets precedence: installed, then working, then shipped, then
                // download. For example, a shipped release that is also installed shows the
                // built-in label, while a shipped one that is not installed shows next-start or
                // not-in-package depending on shippedFileAvailable. The download button appears
                // only for releases that are not installed, not shipped and not in progress.
                installed -> Hint(if (shipped) t.str(R.string.driver_builtin) else t.str(R.string.driver_installed_short), fontSize = 11.sp)
                // An ellipsis stands in for the button while this release's file is being
                // processed.
                working -> Hint("\u2026", fontSize = 11.sp)
                shipped ->
                  Hint(
                    if (state.shippedFileAvailable) t.str(R.string.driver_installed_next_start)
                    else t.str(R.string.driver_not_in_package),
                    fontSize = 11.sp,
                  )
                else -> QuietButton(t.str(R.string.driver_download), { onDownload(release) })
              }
            }
            // Only the row being processed gets a bar under it, and the lambda reads
            // state.progress when the bar draws.
            if (working) LinearProgressIndicator(progress = { state.progress }, modifier = Modifier.fillMaxWidth(), color = NxPalette.cream)
          }

          // Installed shows the release label, and Failed formats its cause through failureText.
          // Tapping the text calls onDismissMessage.
          state.message?.let { msg ->
            val text =
              when (msg) {
                is DriverOperationMessage.Installed -> t.str(R.string.driver_installed, msg.label)
                is DriverOperationMessage.Failed -> t.str(R.string.driver_download_failed, failureText(t, msg.cause))
              }
            Text(
              text,
              color = NxPalette.cream,
              style = MaterialTheme.typography.bodySmall,
              modifier = Modifier.clickable { onDismissMessage() },
            )
          }
          Spacer(Modifier.height(4.dp))
        }
      }
    }
  }
}

/**
 * The when has no else branch, so every DriverNote value needs a string mapping here.
 */
private fun DriverNote.toResource(): Int =
  when (this) {
    DriverNote.GPU_8XX -> R.string.driver_note_8xx
    DriverNote.GPU_7XX -> R.string.driver_note_7xx
    DriverNote.GPU_7XX_ONE_UI -> R.string.driver_note_7xx_oneui
    DriverNote.GPU_6XX_7XX_8XX -> R.string.driver_note_6xx_7xx_8xx
    DriverNote.GPU_7XX_8XX_SWITCH -> R.string.driver_note_7xx_8xx_switch
  }
