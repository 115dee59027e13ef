/*
 * Renders one EnvCheck.Chip value as a tappable pill. The when block picks a label and a dot
 * color, and the Row draws the dot before a single-line label and passes taps to onClick.
 */
package com.nx.android.feature.environment

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp

import com.nx.android.R
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.domain.EnvCheck

/** Compact environment status chip: a colored dot and a label. */
@Composable
fun EnvChip(chip: EnvCheck.Chip, onClick: () -> Unit) {
    // The when is used as an expression with no else branch, so a new EnvCheck.Chip value will not
    // compile until it is mapped here.
    val (label, color) = when (chip) {
        EnvCheck.Chip.CHECKING -> stringResource(R.string.env_chip_checking) to NxPalette.unbuilt
        EnvCheck.Chip.READY -> stringResource(R.string.env_chip_ready) to NxPalette.ready
        // HINT reuses the not-ready text and differs from NOT_READY only in its dot color,
        // building instead of danger.
        EnvCheck.Chip.HINT -> stringResource(R.string.env_chip_not_ready) to NxPalette.building
        EnvCheck.Chip.NOT_READY -> stringResource(R.string.env_chip_not_ready) to NxPalette.danger
    }
    // Clip comes before clickable so the ripple stays inside the pill, and padding comes last so
    // the padded area is still tinted and tappable. RoundedCornerShape(50) means 50 percent, so
    // the ends are fully round at any width.
    Row(
        Modifier
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(50))
            .clickable(onClick = onClick)
            .background(Color.White.copy(alpha = 0.10f))
            .padding(horizontal = 12.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // A 4dp corner on an 8dp square is half its side, so the dot draws as a circle.
        Box(Modifier.size(8.dp).clip(RoundedCornerShape(4.dp)).background(color))
        Spacer(Modifier.width(8.dp))
        // With maxLines = 1 the chip stays one line tall, and a long label is cut off rather than
        // wrapped.
        Text(label, style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant, maxLines = 1)
    }
}
