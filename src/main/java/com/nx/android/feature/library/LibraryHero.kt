/*
 * Draws the library's hero area: a full-screen backdrop for one entry and a horizontal strip of
 * tiles for all entries. HeroBackground blurs a large decode of the entry's pack icon, or falls
 * back to a label-based gradient with a faint initial, then lays two scrims over it. HeroRow owns
 * the strip's scroll state, enlarges the tile at heroIndex and reports taps back as indexes
 * through onSelect. HeroTile shows the icon or an initial, a status pill with a port percentage,
 * and an imported badge. The caller keeps entries and heroIndex in step, since the strip only
 * reads them.
 */
package com.nx.android.feature.library

import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.BlurredEdgeTreatment
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.android.core.ui.PreviewSurface
import com.nx.android.core.ui.components.StatusDot
import com.nx.android.core.ui.components.rememberGameIcon
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.domain.GameEntry
import com.nx.android.domain.GameStatus

/* ---------------- hero ---------------- */

@Composable
internal fun HeroBackground(entry: GameEntry?) {
    // A null entry draws nothing at all, not even the scrims.
    if (entry == null) return
    // The decode cap is higher than the tile's 256 because this image fills the screen.
    val icon by rememberGameIcon(entry.pack?.icon?.absolutePath, maxSize = 1280)
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.TopStart) {
        // Copied to a local so the null check can smart-cast; a delegated property cannot be
        // smart-cast.
        val bitmap = icon
        if (bitmap != null) {
            // Scaling to 1.15 pushes the image edges past the box, and the unbounded blur lets the
            // blur spread past the bounds instead of clamping at them.
            Image(
                bitmap = bitmap,
                contentDescription = null,
                modifier = Modifier
                    .fillMaxSize()
                    .scale(1.15f)
                    .blur(32.dp, edgeTreatment = BlurredEdgeTreatment.Unbounded),
                contentScale = ContentScale.Crop,
                alpha = 0.6f,
            )
        } else {
            // The fallback uses the same coverColors stops as the tiles, dimmed to 45% alpha so it
            // stays behind the text.
            Box(
                Modifier
                    .fillMaxSize()
                    .background(Brush.linearGradient(coverColors(entry.label).map { it.copy(alpha = 0.45f) })),
            )
            // take(1) keeps only the first character, and ifEmpty turns an empty label into "?".
            Text(
                text = entry.label.take(1).ifEmpty { "?" },
                color = Color.White.copy(alpha = 0.10f),
                fontSize = 180.sp,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center),
            )
        }
        // Left-to-right scrim so the copy stays readable over any art,
        // then fades out into the background at the bottom.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color(0xEE0E0E0F),
                        0.65f to Color(0x220E0E0F),
                    ),
                ),
        )
        // Drawn after the horizontal scrim, so it covers it. The top 55% stays clear, and the rest
        // blends into NxPalette.background by the bottom edge.
        Box(
            Modifier
                .fillMaxSize()
                .background(
                    Brush.verticalGradient(
                        0.55f to Color.Transparent,
                        1f to NxPalette.background,
                    ),
                ),
        )
    }
}

/**
 * Both previews hand prebuilt content to PreviewSurface rather than building sample entries here.
 */
@Preview(name = "hero_background", group = "Library")
@Composable
private fun HeroBackgroundPreview() {
    PreviewSurface(ComposableSingletonsLibraryHero.heroBackgroundPreview)
}

@Preview(name = "hero_row", group = "Library")
@Composable
private fun HeroRowPreview() {
    PreviewSurface(ComposableSingletonsLibraryHero.heroRowPreview)
}

@Composable
fun HeroRow(
    entries: List<GameEntry>,
    heroIndex: Int,
    statusOf: (GameEntry) -> GameStatus,
    portProgress: Float,
    onSelect: (Int) -> Unit,
) {
    val listState = rememberLazyListState()
    // Keyed on heroIndex, so each change cancels the running scroll and starts a new one; a change
    // to entries alone does not re-scroll. The target leaves two tiles before the hero: heroIndex
    // 5 scrolls to item 3, while 0 and 1 both clamp to 0. The isNotEmpty check is needed because
    // coerceIn(0, -1) throws on an empty list.
    LaunchedEffect(heroIndex) {
        if (entries.isNotEmpty()) listState.animateScrollToItem(
            (heroIndex - 2).coerceIn(0, entries.size - 1),
        )
    }
    // Height 132 fits the 128 dp selected tile. The 80 dp end padding lets the last tiles scroll
    // further left.
    LazyRow(
        modifier = Modifier
            .fillMaxWidth()
            .height(132.dp),
        state = listState,
        contentPadding = PaddingValues(end = 80.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Keys tie each item's animated size to its entry across reorders; LazyRow requires them
        // to be unique.
        itemsIndexed(entries, key = { _, e -> e.key }) { index, entry ->
            val size by animateDpAsState(
                if (index == heroIndex) 128.dp else 88.dp,
                label = "tileSize",
            )
            // Every tile gets the same portProgress value, so any tile in PORTING shows that one
            // figure.
            HeroTile(
                entry = entry,
                status = statusOf(entry),
                selected = index == heroIndex,
                portProgress = portProgress,
                modifier = Modifier.size(size),
                onClick = { onSelect(index) },
            )
        }
    }
}

@Composable
internal fun HeroTile(
    entry: GameEntry,
    status: GameStatus,
    selected: Boolean,
    portProgress: Float,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    // One shape serves both clip and border, so the border follows the rounded corners.
    val shape = RoundedCornerShape(14.dp)
    val icon by rememberGameIcon(entry.pack?.icon?.absolutePath, maxSize = 256)
    // Clipping comes first, so the gradient, border and click ripple are all rounded. The border
    // grows to 3 dp white when selected.
    Box(
        modifier = modifier
            .clip(shape)
            .background(Brush.linearGradient(coverColors(entry.label)))
            .border(
                width = if (selected) 3.dp else 1.dp,
                color = if (selected) Color.White else NxPalette.unbuilt.copy(alpha = 0.4f),
                shape = shape,
            )
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // The local copy again allows the smart-cast.
        val bitmap = icon
        if (bitmap != null) {
            // The dumped pack's own launcher icon — the actual game art.
            Image(
                bitmap = bitmap,
                contentDescription = entry.label,
                modifier = Modifier
                    .padding(2.dp)
                    .fillMaxSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            // No dump pulled (yet): a minimal gradient placeholder.
            Text(
                text = entry.label.take(1).ifEmpty { "?" },
                color = Color.White.copy(alpha = 0.85f),
                fontSize = 30.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        // A translucent pill in the top-end corner holds the status dot, colored by statusColor.
        Surface(
            modifier = Modifier
                .align(Alignment.TopEnd)
                .padding(6.dp),
            shape = RoundedCornerShape(50),
            color = NxPalette.background.copy(alpha = 0.6f),
        ) {
            Row(
                modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                StatusDot(statusColor(status), size = 6.dp)
                // portProgress is read as a 0..1 fraction, and toInt truncates: 0.456 shows "45%".
                if (status == GameStatus.PORTING) {
                    Text(
                        "${(portProgress * 100).toInt()}%",
                        fontSize = 10.sp,
                        color = statusColor(status),
                    )
                }
            }
        }
        // The imported badge sits in the opposite corner from the status pill, so the two never
        // overlap.
        if (entry.isImported) {
            Surface(
                modifier = Modifier
                    .align(Alignment.BottomStart)
                    .padding(6.dp),
                shape = RoundedCornerShape(50),
                color = NxPalette.background.copy(alpha = 0.6f),
                content = ComposableSingletonsLibraryHero.importedBadge,
            )
        }
    }
}
