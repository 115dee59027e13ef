package com.nx.android.app

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import com.nx.android.R
import com.nx.android.core.ui.theme.NxPalette

/**
 * The texts of the OSS notice dialog. Each lambda is built once and kept here, so every
 * composition gets the same instance.
 */
internal object OssNoticeTexts {
    /**
     * RowScope receiver limits this to row-content slots; unlike the repo label, it uses the
     * building palette colour.
     */
    val okButton: @Composable RowScope.() -> Unit = {
        Text(
            text = stringResource(id = R.string.oss_notice_ok),
            color = NxPalette.building
        )
    }

    val repoButton: @Composable RowScope.() -> Unit = {
        Text(text = stringResource(id = R.string.oss_notice_repo))
    }

    /**
     * Bold sets the title apart from the plain body text.
     */
    val title: @Composable () -> Unit = {
        Text(
            text = stringResource(id = R.string.oss_notice_title),
            fontWeight = FontWeight.Bold
        )
    }

    val body: @Composable () -> Unit = {
        Text(text = stringResource(id = R.string.oss_notice_body))
    }
}
