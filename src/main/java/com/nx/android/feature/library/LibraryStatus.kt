package com.nx.android.feature.library

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.nx.android.R
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.library.GameProfile
import com.nx.android.domain.GameStatus
import com.nx.android.domain.Ported

/** The palette accent for a game status. */
fun statusColor(s: GameStatus): Color = when (s) {
    GameStatus.NOT_PORTED -> NxPalette.unbuilt
    GameStatus.PORTING -> NxPalette.building
    GameStatus.DONE -> NxPalette.ready
}

/** The localized label for a game status. */
@Composable
fun statusLabel(s: GameStatus): String = when (s) {
    GameStatus.NOT_PORTED -> stringResource(R.string.common_not_ported)
    GameStatus.PORTING -> stringResource(R.string.common_porting)
    GameStatus.DONE -> stringResource(R.string.common_done)
}

fun needsOf(
    profile: GameProfile?,
    ported: Ported?,
): List<GameNeed> {
    // Without a profile no chips are shown, even for a ported game.
    val p = profile ?: return emptyList()
    // An empty graphics value on the ported build falls back to the profile's value.
    val graphics = ported?.graphics?.takeIf { it.isNotEmpty() } ?: p.graphics
    val lan = ported?.lan ?: p.lan
    // Chips keep the order GL, LAN, then the status chip.
    val chips = mutableListOf<GameNeed>()
    if (graphics == "gl") chips += GameNeed.GL
    if (lan) chips += GameNeed.LAN
    // The profile's port-status chip is shown only while the game is not ported.
    if (ported == null) {
        // Any other status adds no chip.
        when (p.status) {
            "experimental" -> chips += GameNeed.EXPERIMENTAL
            "wip" -> chips += GameNeed.WIP
            "boots" -> chips += GameNeed.BOOTS
        }
    }
    return chips
}

/** The localized labels for [needsOf]. */
@Composable
fun needsTags(profile: GameProfile?, ported: Ported?): List<String> = needsOf(profile, ported).map { need ->
    when (need) {
        GameNeed.GL -> stringResource(R.string.lib_needs_gl)
        GameNeed.LAN -> stringResource(R.string.lib_needs_lan)
        GameNeed.WIP -> stringResource(R.string.lib_needs_status_wip)
        GameNeed.BOOTS -> stringResource(R.string.lib_needs_status_boots)
        GameNeed.EXPERIMENTAL -> stringResource(R.string.lib_needs_status_experimental)
    }
}

/** The experimental label when the ported build's status is experimental, otherwise null. */
@Composable
fun experimentalTag(ported: Ported?): String? = if (ported?.status == "experimental") stringResource(
    R.string.lib_experimental,
) else null

/**
 * The built version shown on ready games, trimmed; null when missing or blank.
 */
fun versionTag(ported: Ported?): String? = ported?.display?.trim()?.takeIf { it.isNotEmpty() }

/**
 * A deterministic two-stop box-art gradient seeded by the name hash, as a pair of colors.
 */
fun coverColors(name: String): List<Color> {
    // Each channel adds two hash bits (0–3), so red and green span 0.18–0.33 and blue spans
    // 0.24–0.42. Bits 11 give red 0.18 + 3 × 0.05 = 0.33. String.hashCode is fixed by the JVM, so
    // a name always gets the same colors.
    val hash = name.hashCode()
    val startColor = Color(
        0.18f + ((hash shr 0) and 3) * 0.05f,
        0.18f + ((hash shr 2) and 3) * 0.05f,
        0.24f + ((hash shr 4) and 3) * 0.06f,
    )
    val endColor = Color(
        0.18f + ((hash shr 8) and 3) * 0.05f,
        0.18f + ((hash shr 10) and 3) * 0.05f,
        0.24f + ((hash shr 12) and 3) * 0.06f,
    )
    return listOf(startColor, endColor)
}
