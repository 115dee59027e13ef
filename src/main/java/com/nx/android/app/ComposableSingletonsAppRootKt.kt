@file:Suppress("ObjectPropertyName", "UnusedReceiverParameter", "unused")

package com.nx.android.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.nx.android.R
import com.nx.android.core.ui.theme.NxPalette

/**
 * Each lambda is built once and kept here, so every composition gets the same instance.
 */
object `ComposableSingletons$AppRootKt` {
    /**
     * RowScope receiver limits this to row-content slots; unlike the repo label, it uses the
     * building palette colour.
     */
    internal val `lambda$-2076490440`: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.oss_notice_ok),
            color = NxPalette.building
        )
    }

    internal val `lambda$1179892282`: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.oss_notice_repo))
    }

    /**
     * Bold sets the title apart from the plain body text.
     */
    internal val `lambda$1764985663`: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.oss_notice_title),
            fontWeight = FontWeight.Bold
        )
    }

    internal val `lambda$1245693376`: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.oss_notice_body))
    }
}
