/*
 * Holds icons for the game detail screen as composable lambdas kept in a singleton object, so each
 * use reuses one shared instance rather than building a new lambda. Each draws a Material filled
 * icon at a fixed 18 dp and takes no parameters, so any change to an icon's look is made here.
 */
package com.nx.android.feature.gamedetail

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CleaningServices
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.FolderOpen
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.SdCard
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.nx.android.core.ui.theme.NxPalette

/**
 * Non-capturing composable icon lambdas used by the game detail screen.
 */
internal object ComposableSingletonsGameDetailScreen {

    /**
     * Passing null as the content description marks the icon as decorative, so accessibility
     * services skip it; every icon below does the same.
     */
    val arrowDownIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Filled.KeyboardArrowDown,
            null,
            modifier = Modifier.size(18.dp),
        )
    }

    val descriptionIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Filled.Description,
            null,
            modifier = Modifier.size(18.dp),
        )
    }

    val homeIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.Home, null, modifier = Modifier.size(18.dp))
    }

    val sdCardIcon: @Composable () -> Unit = @Composable {
        Icon(Icons.Filled.SdCard, null, modifier = Modifier.size(18.dp))
    }

    val folderOpenIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Filled.FolderOpen,
            null,
            modifier = Modifier.size(18.dp),
        )
    }

    val clearCacheIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Filled.CleaningServices,
            null,
            modifier = Modifier.size(18.dp),
        )
    }

    /**
     * Only this icon and forgetIcon set a tint, taking the danger colour from NxPalette instead of
     * the default.
     */
    val deleteIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Filled.Delete,
            null,
            modifier = Modifier.size(18.dp),
            tint = NxPalette.danger,
        )
    }

    /**
     * Draws the same glyph, size and tint as deleteIcon, so the two look identical wherever they
     * appear.
     */
    val forgetIcon: @Composable () -> Unit = @Composable {
        Icon(
            Icons.Filled.Delete,
            null,
            modifier = Modifier.size(18.dp),
            tint = NxPalette.danger,
        )
    }
}
