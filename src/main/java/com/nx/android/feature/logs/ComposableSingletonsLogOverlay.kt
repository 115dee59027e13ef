/*
 * Each value is one shared lambda that resolves its string resource at composition, so the text
 * follows the current locale; pass one as a button's RowScope content.
 */
package com.nx.android.feature.logs

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nx.android.R

// Labels of the log overlay's paging buttons.
internal val earlierLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.builds_log_earlier))
}

internal val latestLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.builds_log_latest))
}

internal val laterLabel: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.builds_log_later))
}
