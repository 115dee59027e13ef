package com.nx.android.feature.gamedetail

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.android.R
import com.nx.android.core.ui.LocalAppLocale
import com.nx.android.core.ui.components.Hint
import com.nx.android.core.ui.components.PickRow
import com.nx.android.core.ui.failureText
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.AppLocale
import com.nx.android.domain.GameCleanup
import com.nx.android.domain.drivers.Driver
import com.nx.android.domain.playback.RunOptionsSnapshot
import java.io.File

private fun confirmRemoval(
    file: File,
    showDialog: MutableState<Boolean>,
    selectedFile: MutableState<File?>,
) {
    // Closes the dialog before storing the file chosen for removal.
    showDialog.value = false
    selectedFile.value = file
}

@Composable
private fun cancelButton(
    state: MutableState<Boolean>,
    locale: AppLocale,
) {
    TextButton(onClick = { state.value = false }) { Text(locale.str(R.string.common_cancel)) }
}

@Composable
private fun removalTitle(
    locale: AppLocale,
    request: RemovalRequest,
) {
    Text(
        locale.str(
            when (request.kind) {
                // Kinds other than CACHE and FORGET use the plain delete wording.
                Removal.CACHE -> R.string.lib_remove_cache_confirm_title
                Removal.FORGET -> R.string.lib_forget_confirm_title
                else -> R.string.lib_remove_confirm_title
            },
        ),
    )
}

@Composable
private fun RowScope.removalActionText(
    locale: AppLocale,
    request: RemovalRequest,
) {
    Text(
        locale.str(
            when (request.kind) {
                Removal.CACHE -> R.string.common_clear
                Removal.FORGET -> R.string.lib_forget_confirm_action
                else -> R.string.common_delete
            },
        ),
        color = NxPalette.danger,
    )
}

/**
 * Message explaining why a removal was refused, naming the in-flight work that blocks it.
 */
private fun removeBlockedText(outcome: GameCleanup.Outcome): Int =
    when (outcome) {
        GameCleanup.Outcome.BUSY_PORTING -> R.string.lib_remove_busy_porting
        GameCleanup.Outcome.BUSY_RUNNING -> R.string.lib_remove_busy_running
        // Moving reuses the packing message; any outcome not listed here, busy or not, falls back
        // to the generic failure text.
        GameCleanup.Outcome.BUSY_MOVING -> R.string.lib_pack_busy_moving
        else -> R.string.lib_remove_failed
    }

/** Language + driver pickers with a spinner while they load and an inline hint on any failure. */
@Composable
private fun RunOptions(
    installed: List<Driver>,
    options: RunOptionsSnapshot?,
    failure: Throwable?,
    onSelectLanguage: (String) -> Unit,
    onSelectDriver: (String) -> Unit,
) {
    // Resolved once and used both as the picker's default label and as the fill for unlabeled
    // drivers.
    val systemDefault = stringResource(R.string.driver_system_default)
    // Null options means they are still loading, so the spinner stands in for both pickers.
    if (options != null) {
        PickRow(
            label = stringResource(R.string.lib_section_language),
            options = options.languages,
            selected = options.language,
            onSelect = onSelectLanguage,
            systemDefaultLabel = systemDefault,
        )
        // Each installed driver is keyed by its library's absolute path, and any choice without a
        // label shows the system-default text, so the row never shows an empty name.
        PickRow(
            label = stringResource(R.string.driver_section),
            options =
                options.driverChoices(installed.map { it.library.absolutePath to it.label })
                    .map { (id, label) -> id to (label ?: systemDefault) },
            selected = options.driver,
            onSelect = { onSelectDriver(it) },
            systemDefaultLabel = systemDefault,
            hint = stringResource(R.string.driver_pick_hint),
        )
    } else {
        CircularProgressIndicator(modifier = Modifier.size(18.dp), strokeWidth = 2.dp)
    }
    // Checked apart from options, so the hint can show beside the spinner as well as under the
    // pickers.
    if (failure != null) {
        val locale = LocalAppLocale.current
        Hint(failureText(locale, failure), fontSize = 11.sp)
    }
}
