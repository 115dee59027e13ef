package com.nx.android.input.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Vibration
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.nx.android.R

/**
 * White tint is fixed, and the string resource gives screen readers a label for the close action.
 */
internal val closeIcon: @Composable () -> Unit = {
    Icon(
        imageVector = Icons.Filled.Close,
        contentDescription = stringResource(R.string.common_close),
        tint = Color.White,
    )
}

/**
 * The RowScope receiver lets these lambdas fill a Row-based content slot such as a button's.
 */
internal val bluetoothButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.pad_center_bluetooth)) }
/**
 * The icon has no content description because the text beside it already names the button; 8 dp
 * separates icon and label.
 */
internal val vibrateButtonContent: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.Vibration, contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
    Spacer(Modifier.width(8.dp))
    Text(stringResource(R.string.pad_center_vibrate))
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.common_cancel)) }
internal val detectButtonContent: @Composable RowScope.() -> Unit = { Text(stringResource(R.string.pad_report_detect)) }
