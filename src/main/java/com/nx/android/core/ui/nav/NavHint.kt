/*
 * Draws a pill-shaped strip of control hints, each a small key cap beside its action label.
 * NavHintBar wraps the whole list in one rounded, translucent row, and HintItems puts one
 * cap-and-label pair per NavHint into that row in list order. KeyCap draws each cap and is public,
 * taking its own modifier.
 */
package com.nx.android.core.ui.nav

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nx.android.core.ui.theme.NxPalette

data class NavHint(val cap: String, val label: String)

@Composable
fun NavHintBar(hints: List<NavHint>, modifier: Modifier = Modifier) {
    /**
     * An empty list draws nothing at all, not even an empty pill.
     */
    if (hints.isEmpty()) return
    /**
     * The 50 is a percent of the smaller side, so both ends stay fully round whatever the bar's
     * height. The same shape is used for the clip and the border.
     */
    val shape = RoundedCornerShape(50)
    /**
     * The clip comes before the background so the fill takes the pill shape. The padding comes
     * last so it sits inside the border.
     */
    Row(
        modifier = modifier
            .clip(shape)
            .background(NxPalette.surface.copy(alpha = 0.72f))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape)
            .padding(horizontal = 12.dp, vertical = 6.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        HintItems(hints)
    }
}

@Composable
private fun HintItems(hints: List<NavHint>) {
    // Each hint gets its own inner row, so the 14.dp outer gap separates pairs and the 6.dp gap
    // separates a cap from its label.
    hints.forEach { hint ->
        Row(
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            KeyCap(hint.cap)
            Text(
                hint.label,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

@Composable
fun KeyCap(label: String, modifier: Modifier = Modifier) {
    // The cap's fill and border are fixed white tints at 10% and 22% alpha rather than theme
    // colors.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(5.dp))
            .background(Color.White.copy(alpha = 0.1f))
            .border(1.dp, Color.White.copy(alpha = 0.22f), RoundedCornerShape(5.dp))
            .padding(horizontal = 5.dp, vertical = 1.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}
