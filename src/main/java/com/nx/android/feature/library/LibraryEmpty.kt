/*
 * Draws the game library's empty state in Compose from fixed dp sizes and theme or palette
 * colours, with no state of its own. LibraryEmpty reads the space it is given and puts EmptyShelf
 * and EmptyCopy side by side or stacked. EmptyShelf layers a radial glow, a row holding two tilted
 * EmptyCard views around an EmptySlot, and a fading shelf line. EmptyCopy shows a title and hint
 * above one FormatChip per EMPTY_FORMATS entry. Two previews render the shelf and the
 * start-aligned copy.
 */
package com.nx.android.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VideogameAsset
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.core.ui.PreviewSurface
import com.nx.android.core.ui.theme.NxPalette

// Empty library state: a dashed slot between two ghost cards on a shelf line,
// the title/hint copy and chips for the supported file formats.

val EMPTY_FORMATS = listOf("NSP", "XCI", "NSZ", "XCZ")

/** The empty library: the shelf beside the copy when wide, above it (centred) when tall. */
@Composable
fun LibraryEmpty(modifier: Modifier) {
    BoxWithConstraints(modifier, contentAlignment = Alignment.Center) {
        // The comparison is strict, so a square space (for example 400 by 400 dp) takes the
        // stacked branch. Only a strictly wider space gets the side-by-side row.
        if (maxWidth > maxHeight) {
            Row(horizontalArrangement = Arrangement.spacedBy(40.dp), verticalAlignment = Alignment.CenterVertically) {
                EmptyShelf()
                // Start alignment keeps the copy's text and chips flush against the shelf's side.
                EmptyCopy(Alignment.Start, TextAlign.Start)
            }
        } else {
            // The stacked layout uses a tighter 28 dp gap than the row's 40 dp and centres both
            // children.
            Column(verticalArrangement = Arrangement.spacedBy(28.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                EmptyShelf()
                EmptyCopy(Alignment.CenterHorizontally, TextAlign.Center)
            }
        }
    }
}

/** Dashed slot + flanking ghost cards, soft brand glow. */
@Composable
fun EmptyShelf() {
    val card = 62.dp
    val slot = 94.dp
    val gap = 12.dp
    // 62*2 + 94 + 12*2 = 242 dp. This equals the inner Row's content of two cards, one slot and
    // two gaps, so the row spans the box exactly.
    val width = card * 2f + slot + gap * 2f
    val glow = 168.dp
    // The height is 10 + 94 + 6 = 110 dp. The slot's top sits at 0, so this lift is the 10 dp gap
    // between the slot's bottom and the shelf line.
    val lift = 10.dp
    val shelfLine = 6.dp
    // Children draw in declaration order: glow, then cards and slot, then shelf line. The glow is
    // 168 dp tall and offset by 47 - 84 = -37 dp, centring it on the slot. It therefore extends
    // past this 110 dp box, which does not clip it.
    Box(
        modifier = Modifier.size(width = width, height = lift + slot + shelfLine),
        contentAlignment = Alignment.TopStart,
    ) {
        // Radial brand glow behind the slot.
        Box(
            modifier = Modifier
                .align(Alignment.TopCenter)
                .offset(y = slot / 2f - glow / 2f)
                .size(glow)
                .background(
                    Brush.radialGradient(
                        listOf(NxPalette.brand.copy(alpha = 0.18f), Color.Transparent),
                    ),
                ),
        )
        // Bottom alignment puts the 62 dp cards' bottoms level with the 94 dp slot's. Each card's
        // top is then 32 dp below the slot's top. The slot starts at x = 74 dp and the right card
        // at x = 180 dp.
        Row(
            modifier = Modifier.align(Alignment.TopStart),
            horizontalArrangement = Arrangement.spacedBy(gap),
            verticalAlignment = Alignment.Bottom,
        ) {
            // The tilts are mirrored degrees. The rotation affects drawing only, so each card
            // still measures 62 dp in the row.
            EmptyCard(card, -11f, alpha = 0.55f)
            EmptySlot(slot)
            EmptyCard(card, 11f, alpha = 0.55f)
        }
        // Shelf line (gradient fade at the edges).
        Box(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .height(shelfLine)
                .background(
                    Brush.horizontalGradient(
                        listOf(
                            NxPalette.cream.copy(alpha = 0.05f),
                            NxPalette.cream.copy(alpha = 0.18f),
                            NxPalette.cream.copy(alpha = 0.05f),
                        ),
                    ),
                ),
        )
    }
}

@Preview(name = "EmptyShelf/On", showBackground = true)
@Composable
private fun EmptyShelfPreview() {
    PreviewSurface { EmptyShelf() }
}

/** The dashed central slot: dashed border in the unbuilt color +
 *  a faint cream game-controller glyph. */
@Composable
private fun EmptySlot(size: Dp) {
    // The corner is 94 * 0.15 = 14.1 dp. The fill shape and the dashed stroke both use this value,
    // so the dashes follow the fill's edge.
    val corner = size * 0.15f
    val radius = RoundedCornerShape(corner)
    Box(
        modifier = Modifier
            .size(size)
            .background(
                Brush.linearGradient(listOf(Color(0xFF232327), Color(0xFF141418))),
                radius,
            )
            .drawBehind {
                // drawBehind comes after background in the chain, so the dashes paint over the
                // gradient but under the icon. The dash intervals of 9 and 8 are raw pixels, not
                // dp. The 1.5 dp stroke is centred on the slot's edge.
                drawRoundRect(
                    color = NxPalette.unbuilt.copy(alpha = 0.55f),
                    topLeft = Offset.Zero,
                    size = this.size,
                    cornerRadius = CornerRadius(corner.toPx()),
                    style = Stroke(
                        width = 1.5.dp.toPx(),
                        pathEffect = PathEffect.dashPathEffect(floatArrayOf(9f, 8f)),
                    ),
                )
            },
        contentAlignment = Alignment.Center,
    ) {
        // Game-controller glyph at ~36% of the slot.
        Icon(
            Icons.Outlined.VideogameAsset,
            contentDescription = null,
            modifier = Modifier.size(size * 0.36f),
            tint = NxPalette.cream.copy(alpha = 0.32f),
        )
    }
}

/** A faded surface card tilted left/right of the empty slot. */
@Composable
private fun EmptyCard(size: Dp, tilt: Float, alpha: Float) {
    // The corner is 62 * 0.15 = 9.3 dp. The rotation comes first in the chain, so fill and border
    // turn together. The alpha argument fades only the gradient, while the border keeps its own
    // 0.4.
    val radius = RoundedCornerShape(size * 0.15f)
    Box(
        modifier = Modifier
            .size(size)
            .rotate(tilt)
            .background(
                Brush.linearGradient(listOf(Color(0xFF26262A), Color(0xFF16161A))),
                radius,
                alpha,
            )
            .border(1.dp, NxPalette.unbuilt.copy(alpha = 0.4f), radius),
    )
}

/** Empty-library title + hint + the four supported format chips. */
@Composable
fun EmptyCopy(align: Alignment.Horizontal, textAlign: TextAlign) {
    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = align,
    ) {
        Text(
            stringResource(R.string.lib_empty_title),
            textAlign = textAlign,
            style = MaterialTheme.typography.displaySmall,
        )
        Spacer(Modifier.height(8.dp))
        // The 340 dp cap wraps a long hint, so it does not stretch the row layout.
        Text(
            stringResource(R.string.lib_empty_hint),
            textAlign = textAlign,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.widthIn(max = 340.dp),
        )
        Spacer(Modifier.height(18.dp))
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Chips follow list order in a Row that does not wrap, so each added format widens the
            // row.
            EMPTY_FORMATS.forEach { FormatChip(it) }
        }
    }
}

/** A pill-shaped format chip. */
@Composable
fun FormatChip(text: String) {
    // The clip precedes the background so the fill stays pill-shaped. RoundedCornerShape(50) is a
    // percentage, which rounds each end fully. The padding comes last, so it sits inside the
    // border.
    Text(
        text,
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier
            .clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.06f))
            .border(
                1.dp,
                MaterialTheme.colorScheme.outlineVariant,
                RoundedCornerShape(50),
            )
            .padding(horizontal = 10.dp, vertical = 5.dp),
    )
}

/**
 * This renders EmptyCopy with start alignment, which is what the wide row layout passes.
 */
@Preview(name = "EmptyCopy/Left", showBackground = true)
@Composable
private fun FormatChipsPreview() {
    PreviewSurface { EmptyCopy(Alignment.Start, TextAlign.Start) }
}
