/*
 * Shows a modal overlay that reads PhantomFix.state on each composition to show where the fix
 * stands, and offers two paths. The automatic path calls PhantomFix.begin and then opens developer
 * options, so the code can be given through the notification. The manual path sends a typed code
 * and an optional pairing port to PhantomFix.submit. Closing, whether by tapping the dimmed
 * backdrop or by the Close button, calls PhantomFix.cancel before onDismiss. Both start buttons
 * are disabled while the state is Working.
 */
package com.nx.android.feature.environment

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.PhantomFix

/**
 * Walks the user through switching the phantom-process limit off with [PhantomFix]: the automatic
 * way (Wireless debugging pairing, the code entered in the notification) or by hand (the code and
 * pairing port entered here). Closing cancels a fix that is waiting for its code.
 */
@Composable
fun PhantomFixDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // Read directly on each composition, and used both for the status line and to disable the
    // start buttons.
    val fix = PhantomFix.state
    val working = fix is PhantomFix.State.Working
    // Creates the channel once per opening; the answer tells whether the notification can ask
    // for the code.
    val notificationsOn = remember { PhantomFix.prepareNotifications(ctx) }
    // The manual toggle, code and port are remembered while the dialog stays open, and start empty
    // when it is opened again.
    var manual by remember { mutableStateOf(false) }
    var code by remember { mutableStateOf("") }
    var port by remember { mutableStateOf("") }
    // Cancel runs before onDismiss, so a fix waiting for its code is stopped before the dialog is
    // removed.
    val close = {
        PhantomFix.cancel(ctx)
        onDismiss()
    }
    val shape = RoundedCornerShape(20.dp)
    // The dimmed backdrop fills the screen, and a tap on it closes the dialog the same way as the
    // Close button.
    Box(
        modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.50f)).clickable(onClick = close),
        contentAlignment = Alignment.Center,
    ) {
        // The panel is at most 520 dp wide and 95% opaque, drawn over the backdrop.
        Box(
            modifier = Modifier.widthIn(max = 520.dp)
                .clip(shape)
                .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
                .background(NxPalette.surface.copy(alpha = 0.95f))
                .clickable(enabled = false, onClick = {}),
        ) {
            // Scrolls, so the manual fields stay reachable on short screens.
            Column(
                modifier = Modifier.padding(16.dp).verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                Text(
                    stringResource(R.string.phantom_fix_title),
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.titleMedium,
                )
                Text(stringResource(R.string.phantom_fix_text), style = MaterialTheme.typography.bodySmall)
                // Where the fix stands.
                when (fix) {
                    // Idle shows nothing; Waiting shows the pairing port once one is known.
                    PhantomFix.State.Idle -> Unit
                    is PhantomFix.State.Waiting -> Hint(
                        fix.pairPort?.let { stringResource(R.string.phantom_waiting_port, it) }
                            ?: stringResource(R.string.phantom_waiting)
                    )
                    is PhantomFix.State.Working -> Row(
                        horizontalArrangement = Arrangement.spacedBy(10.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        // Working shows a small spinner with the fix's current step text.
                        CircularProgressIndicator(Modifier.size(16.dp), color = NxPalette.cream, strokeWidth = 2.dp)
                        Text(fix.step, style = MaterialTheme.typography.bodySmall)
                    }
                    // Done shows in the ready colour and Failed shows its message in the danger
                    // colour.
                    PhantomFix.State.Done -> Text(stringResource(R.string.phantom_done), color = NxPalette.ready)
                    is PhantomFix.State.Failed -> Text(fix.message, color = NxPalette.danger)
                }

                Text(stringResource(R.string.phantom_auto_title), fontWeight = FontWeight.Bold)
                // The first step's wording depends on whether developer options are on, as read
                // when the dialog composes.
                Text(
                    stringResource(
                        if (PhantomFix.developerOptionsOn(ctx)) R.string.phantom_auto_step1
                        else R.string.phantom_auto_step1_devoff
                    ),
                    style = MaterialTheme.typography.bodySmall,
                )
                Text(stringResource(R.string.phantom_auto_step2), style = MaterialTheme.typography.bodySmall)
                // The colour marks whether the notification can ask for the code: ready when it
                // can, building when it cannot.
                Text(
                    stringResource(if (notificationsOn) R.string.phantom_notifications_on else R.string.phantom_notifications_off),
                    color = if (notificationsOn) NxPalette.ready else NxPalette.building,
                    style = MaterialTheme.typography.bodySmall,
                )
                // Waits for the code from the notification and opens Wireless debugging to show it.
                QuietButton(
                    stringResource(R.string.phantom_start_fix),
                    {
                        // begin starts waiting for the code before developer options open, so a
                        // code entered in the notification has a fix to go to.
                        PhantomFix.begin(ctx)
                        PhantomFix.openDeveloperOptions(ctx)
                    },
                    enabled = !working,
                )

                // Shows or hides the manual fields; what was typed is kept while the dialog stays
                // open.
                QuietButton(stringResource(R.string.phantom_manual_toggle), { manual = !manual })
                if (manual) {
                    Text(stringResource(R.string.phantom_manual_title), fontWeight = FontWeight.Bold)
                    // The number keyboard is only a hint to the keyboard; the code is passed on as
                    // typed, without trimming.
                    OutlinedTextField(
                        value = code,
                        onValueChange = { code = it },
                        label = { Text(stringResource(R.string.phantom_manual_entry)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // Empty leaves the pairing port to discovery.
                    OutlinedTextField(
                        value = port,
                        onValueChange = { port = it },
                        label = { Text(stringResource(R.string.phantom_port_label)) },
                        singleLine = true,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                    )
                    // The port is trimmed and parsed, so " 37123 " becomes 37123, while an empty
                    // or non-numeric entry becomes null.
                    QuietButton(
                        stringResource(R.string.phantom_pair_button),
                        { PhantomFix.submit(ctx, code, port.trim().toIntOrNull()) },
                        enabled = !working,
                    )
                    // A hint shown under the manual fields.
                    Hint(stringResource(R.string.phantom_manual_pc))
                }
                // Same close path as the backdrop: cancel any waiting fix, then dismiss.
                QuietButton(stringResource(R.string.phantom_close), close)
            }
        }
    }
}
