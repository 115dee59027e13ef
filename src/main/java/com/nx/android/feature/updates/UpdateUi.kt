/*
 * Shows update status from the view model's `uiState` in two places: a popup dialog and a
 * manual-check row. Both collect the same state flow and branch on `phase`. The popup appears only
 * for an available, unpostponed release and can show HTML release notes. The row lets the user
 * call `checkNow()` and then shows the result. The download actions and the helper links send a
 * browser-style view intent through the three `open*` functions.
 */
package com.nx.android.feature.updates

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.text.Html
import android.text.method.LinkMovementMethod
import android.widget.TextView
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.android.R
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.domain.UpdatePhase

/**
 * Fires an ACTION_VIEW intent for the latest-release page. Any exception from `startActivity`,
 * such as no app being able to handle the link, is caught and dropped, so the tap has no visible
 * effect.
 */
fun openReleases(context: Context) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://code.example/example-user/example-app/releases/latest")))
    } catch (e: Exception) { }
}

/**
 * Uses the same catch-and-ignore pattern as `openReleases`, but targets the repository root.
 */
fun openRepo(context: Context) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://code.example/example-user/example-app")))
    } catch (e: Exception) { }
}

/**
 * Uses the same pattern again, this time for the issue tracker.
 */
fun openIssues(context: Context) {
    try {
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://code.example/example-user/example-app/issues")))
    } catch (e: Exception) { }
}

/// Popup shown only when a newer release is available and not postponed.
@Composable
fun UpdatePopup(viewModel: UpdateViewModel, modifier: Modifier = Modifier) {
    // `collectAsStateWithLifecycle` only collects while the lifecycle is at least STARTED, so the
    // dialog does not react to updates while the screen is in the background.
    val s by viewModel.uiState.collectAsStateWithLifecycle()
    // This is the only gate. In CHECKING, UP_TO_DATE or FAILED, or once `later` is true, the
    // dialog emits nothing.
    if (s.phase != UpdatePhase.AVAILABLE || s.later) return
    val context = LocalContext.current
    // A back press or an outside tap calls `postpone()`, the same as the Later button, so every
    // way of dismissing the dialog takes one path.
    AlertDialog(
        modifier = modifier.padding(horizontal = 16.dp).widthIn(max = 520.dp).fillMaxWidth(),
        onDismissRequest = { viewModel.postpone() },
        title = { Text(stringResource(R.string.update_available, s.latest), fontWeight = FontWeight.Bold) },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // If the installed version string is empty, the version line is omitted instead of
                // showing a blank value.
                if (s.mine.isNotEmpty()) {
                    Text(
                        stringResource(R.string.update_your_version, s.mine),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
                // The notes block is composed only when there is text, so a release with no notes
                // gets a dialog with just the title and buttons.
                if (s.notes.isNotEmpty()) ReleaseNotes(s.notes)
            }
        },
        confirmButton = {
            TextButton(onClick = { openReleases(context) }, content = ComposableSingletonsUpdateUi.downloadButtonContent)
        },
        dismissButton = {
            TextButton(onClick = { viewModel.postpone() }, content = ComposableSingletonsUpdateUi.laterButtonContent)
        },
    )
}

// Renders the release notes' HTML as formatted text inside a scroll.
@Composable
private fun ReleaseNotes(html: String) {
    // Resolve theme colours once in composition — the TextView factory runs inside a
    // non-composable lambda, where MaterialTheme is unreachable.
    val body = MaterialTheme.colorScheme.onSurface.toArgb()
    // Links take their colour from `NxPalette.building`, so they stand out from the `onSurface`
    // body text.
    val link = NxPalette.building.toArgb()
    val screenHeight = LocalConfiguration.current.screenHeightDp
    // Cap the notes at 45% of the screen height.
    val bodyHeight = (screenHeight * 0.45f).dp
    // Keyed on `html`, so the string replacement and HTML parse run again only when the notes
    // change, not on every recomposition.
    val spanned = remember(html) {
        // Map <code> onto <tt> before parsing, so it renders monospace.
        val prepared = html
            .replace("<code>", "<tt>").replace("</code>", "</tt>")
        // Legacy mode separates block-level elements with blank lines, which suits release notes.
        Html.fromHtml(prepared, Html.FROM_HTML_MODE_LEGACY)
    }
    // Bound the height and only scroll once the notes overflow, so short notes hug their content.
    Column(
        modifier = Modifier
            .heightIn(max = bodyHeight)
            .verticalScroll(rememberScrollState()),
    ) {
        // `factory` builds the TextView once. `update` runs again on recomposition, so a changed
        // `spanned` reaches the existing view.
        AndroidView(
            modifier = Modifier.fillMaxWidth(),
            factory = { ctx ->
                TextView(ctx).apply {
                    setTextColor(body)
                    setLinkTextColor(link)
                    textSize = 14f
                    // Adds 2dp of extra line spacing, converted to pixels, with a multiplier of 1.
                    // At density 3.0 that is 6px per line.
                    setLineSpacing(ctx.dp(2f), 1f)
                    // Without this, tapping a link on a TextView does nothing.
                    movementMethod = LinkMovementMethod.getInstance()
                }
            },
            update = { it.text = spanned },
        )
    }
}

/**
 * Converts dp to pixels using the display density. For example, 2f at density 2.0 gives 4f.
 */
private fun Context.dp(value: Float): Float = value * resources.displayMetrics.density

/// Row with a manual update check and its status (Up to date / Update available + Download / Failed).
@Composable
fun UpdateCheckRow(viewModel: UpdateViewModel, modifier: Modifier = Modifier) {
    val s by viewModel.uiState.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // While a check is running, the button is disabled and its label changes, which blocks
    // repeated `checkNow()` calls.
    val checking = s.phase == UpdatePhase.CHECKING
    Column(modifier = modifier, verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(stringResource(R.string.update_check), style = MaterialTheme.typography.bodyMedium)
                Hint(stringResource(R.string.update_check_hint))
            }
            QuietButton(
                label = stringResource(if (checking) R.string.update_checking else R.string.update_check),
                enabled = !checking,
                onClick = { viewModel.checkNow() },
            )
        }
        // Only UP_TO_DATE, AVAILABLE and FAILED add a status line. Every other phase, including
        // CHECKING, leaves just the top row.
        when (s.phase) {
            UpdatePhase.UP_TO_DATE -> Text(
                stringResource(R.string.update_up_to_date),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            // Unlike the popup, this row ignores `later`, so a postponed update still shows here.
            UpdatePhase.AVAILABLE -> Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
                Text(
                    stringResource(R.string.update_available, s.latest),
                    style = MaterialTheme.typography.bodySmall,
                    fontWeight = FontWeight.Bold,
                    modifier = Modifier.weight(1f),
                )
                // Opens the same latest-release page as the popup's confirm button.
                QuietButton(label = stringResource(R.string.update_download), onClick = { openReleases(context) })
            }
            // Failure text uses the palette's `danger` colour instead of the muted
            // `onSurfaceVariant` used for the other statuses.
            UpdatePhase.FAILED -> Text(
                stringResource(R.string.update_failed),
                style = MaterialTheme.typography.bodySmall,
                color = NxPalette.danger,
            )
            else -> {}
        }
    }
}
