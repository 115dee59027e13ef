package com.nx.android.feature.updates

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nx.android.R
import com.nx.android.core.ui.theme.NxPalette

/** Content of the update popup's text buttons, each lambda built once and shared. */
internal object ComposableSingletonsUpdateUi {
    // Content of the "later" text button.
    val laterButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_later))
    }

    // Content of the "download" text button: the same Text as the later button, except the colour
    // is taken from NxPalette.
    val downloadButtonContent: @Composable RowScope.() -> Unit = {
        Text(stringResource(R.string.update_download), color = NxPalette.building)
    }
}
