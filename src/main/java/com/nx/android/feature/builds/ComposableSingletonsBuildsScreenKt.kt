package com.nx.android.feature.builds

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight

import com.nx.android.R
import com.nx.android.core.ui.theme.NxPalette

// Labels and dialog texts of the builds screen. These are top-level values, so every recomposition
// passes the same lambda instance.

// This is the only label here set bold and in the labelMedium style.
internal val profilesImportLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.builds_profiles_import), fontWeight = FontWeight.Bold, style = MaterialTheme.typography.labelMedium)
}

internal val logViewLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.builds_log_view))
}

internal val logShareLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.builds_log_share))
}

// The danger colour marks this as the destructive choice, next to the plain cancel label.
internal val cancelPortLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.builds_cancel_port), color = NxPalette.danger)
}

internal val cancelDismissLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.common_cancel))
}

internal val cancelConfirmTitle: @Composable () -> Unit = {
    Text(stringResource(R.string.builds_cancel_confirm_title))
}

internal val cancelConfirmText: @Composable () -> Unit = {
    Text(stringResource(R.string.builds_cancel_confirm_text))
}
