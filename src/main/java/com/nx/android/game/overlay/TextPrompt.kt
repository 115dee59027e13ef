/*
 * Shows a modal dialog with one single-line text field, prefilled from initial, and passes its
 * text to onOk from either the OK button or the keyboard's Done action. Cancel and dismissing the
 * dialog both call onCancel. The text lives only in remembered local state.
 */
package com.nx.android.game.overlay

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.TextButton
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardCapitalization

@androidx.compose.runtime.Composable
internal fun TextPrompt(
    title: String, initial: String, max: Int, onOk: (String) -> Unit, onCancel: () -> Unit,
) {
    // A positive max trims the initial text, so max 5 with "overlay" starts as "overl". A max of
    // zero or below keeps the whole string and means no limit.
    var v by remember { mutableStateOf(initial.take(if (max > 0) max else initial.length)) }
    // An edit that would make the text longer than max is dropped whole rather than cut, so
    // pasting eight characters into an empty field with max 5 leaves it empty.
    AlertDialog(
        onDismissRequest = onCancel,
        confirmButton = { TextButton({ onOk(v) }) { androidx.compose.material3.Text("OK") } },
        dismissButton = { TextButton(onCancel) { androidx.compose.material3.Text("Отмена") } },
        title = { androidx.compose.material3.Text(title) },
        text = {
            androidx.compose.material3.OutlinedTextField(
                value = v, onValueChange = { if (max <= 0 || it.length <= max) v = it },
                singleLine = true, modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Sentences,
                    imeAction = ImeAction.Done),
                keyboardActions = KeyboardActions(onDone = { onOk(v) }),
            )
        },
    )
}
