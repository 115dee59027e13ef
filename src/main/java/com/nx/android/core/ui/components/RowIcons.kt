/*
 * Supplies two 18 dp icons for use inside rows: a help icon that screen readers announce, and a
 * downward chevron that they skip.
 */
package com.nx.android.core.ui.components

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.HelpOutline
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.nx.android.R

@Composable
internal fun HintTrailingIcon() {
    // The onSurfaceVariant tint keeps the icon muted against row text.
    Icon(
        imageVector = Icons.Filled.HelpOutline,
        contentDescription = stringResource(R.string.common_hint),
        modifier = Modifier.size(18.dp),
        tint = MaterialTheme.colorScheme.onSurfaceVariant,
    )
}

@Composable
internal fun AccordionChevron() {
    // A null contentDescription marks the chevron as decorative, so accessibility services skip
    // it.
    Icon(
        Icons.Filled.KeyboardArrowDown,
        contentDescription = null,
        modifier = Modifier.size(18.dp),
    )
}
