/*
 * Keeps three composable lambdas as single shared values, each built once when the object loads
 * and reused on every call. Two feed sample data from previewGames and previewStatus into
 * HeroBackground and HeroRow, and the third draws a small translucent white label.
 */
package com.nx.android.feature.library

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.android.R

internal object ComposableSingletonsLibraryHero {
    /**
     * Reads previewGames[0], so previewGames must hold at least one item or invoking this throws.
     */
    internal val heroBackgroundPreview: @Composable () -> Unit =
        {
            HeroBackground(
                previewGames[0].entry,
            )
        }

    internal val heroRowPreview: @Composable () -> Unit =
        {
            Column(
                modifier =
                    Modifier
                        .fillMaxWidth()
                        .padding(
                            horizontal = 24.dp,
                            vertical = 20.dp,
                        ),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                // Passes every preview entry, fixed sample arguments 1 and 0.42f, and a no-op
                // lambda, so any callback it fires does nothing here.
                HeroRow(
                    previewGames.map { it.entry },
                    1,
                    previewStatus,
                    0.42f,
                    {},
                )
            }
        }

    /**
     * Text comes from the lib_pack_imported_badge resource and is drawn at 10 sp in 85% opaque
     * white.
     */
    internal val importedBadge: @Composable () -> Unit =
        {
            Text(
                text = stringResource(R.string.lib_pack_imported_badge),
                modifier =
                    Modifier
                        .padding(
                            horizontal = 6.dp,
                            vertical = 2.dp,
                        ),
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 10.sp,
            )
        }
}
