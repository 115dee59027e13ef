package com.nx.android.core.ui.theme

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Typography
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

/**
 * The app's colours. The state colours (ready, building, danger, unbuilt) stay apart from each
 * other and from the brand/accent pair, and all of them read on [background] and [surface].
 */
object NxPalette {
    val background = Color(0xFF0F1014)
    val surface = Color(0xFF1A1C22)
    /** Light warm tone for highlights; text on it uses [background]. */
    val cream = Color(0xFFF1E4C3)
    val ready = Color(0xFF3FCB7E)
    val building = Color(0xFFF2A33A)
    val danger = Color(0xFFEF5350)
    val unbuilt = Color(0xFF7C818C)
    val brand = Color(0xFF8C9EFF)
    val accent = Color(0xFF4DD0E1)

    internal val text = Color(0xFFECEDEF)
    internal val textDim = Color(0xFFA3A8B2)
    internal val line = Color(0xFF343741)
}

private val colors = darkColorScheme(
    primary = NxPalette.cream,
    onPrimary = NxPalette.background,
    secondary = NxPalette.brand,
    onSecondary = NxPalette.background,
    tertiary = NxPalette.accent,
    onTertiary = NxPalette.background,
    background = NxPalette.background,
    onBackground = NxPalette.text,
    surface = NxPalette.surface,
    onSurface = NxPalette.text,
    surfaceVariant = Color(0xFF24262D),
    onSurfaceVariant = NxPalette.textDim,
    surfaceContainerLowest = NxPalette.background,
    surfaceContainerLow = NxPalette.surface,
    surfaceContainer = NxPalette.surface,
    surfaceContainerHigh = Color(0xFF22252C),
    surfaceContainerHighest = Color(0xFF2A2D35),
    error = NxPalette.danger,
    onError = NxPalette.background,
    outline = Color(0xFF5A5E69),
    outlineVariant = NxPalette.line,
)

/**
 * The one MaterialTheme of the app: dark colours from [NxPalette], the default type scale, and
 * light text wherever no Surface sets another colour.
 */
@Composable
fun NxTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = colors, typography = Typography()) {
        CompositionLocalProvider(LocalContentColor provides colors.onBackground, content = content)
    }
}

/** A rounded, slightly see-through panel over a dimmed backdrop. */
@Composable
fun GlassSheet(modifier: Modifier, alpha: Float, content: @Composable () -> Unit) {
    val shape = RoundedCornerShape(16.dp)
    Box(
        modifier
            .clip(shape)
            .background(NxPalette.surface.copy(alpha = alpha))
            .border(1.dp, MaterialTheme.colorScheme.outlineVariant, shape),
    ) { content() }
}
