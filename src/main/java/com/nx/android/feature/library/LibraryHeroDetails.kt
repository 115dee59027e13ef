/*
 * Draws the expanded hero's text block and buttons for one game entry: a one-line title, a meta
 * line built from the entry, its pack, status and optional profile, then a row with a primary pill
 * and a config button. The primary action is worked out once from status and drives both the
 * pill's label and which of onBuild, onRun or onViewBuild a tap fires, so text and behaviour
 * always match. The config button always calls onConfigure. Three previews render not-built, done
 * and stale entries.
 */
package com.nx.android.feature.library

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.core.ui.PreviewSurface
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.data.library.GameProfile
import com.nx.android.domain.GameEntry
import com.nx.android.domain.GameStatus

/** The big title + meta line + the Build/Run button, on the expanded hero. */
@Composable
fun HeroDetails(
  entry: GameEntry,
  profile: GameProfile? = null,
  status: GameStatus,
  portProgress: Float,
  onBuild: () -> Unit,
  onRun: () -> Unit,
  onViewBuild: () -> Unit,
  onConfigure: () -> Unit,
) {
  val pack = entry.pack
  val titleId = entry.titleId
  // Only status feeds this choice. Anything else about the entry, such as a stale build, cannot
  // change the action here.
  val primaryAction = mainActionOf(status)
  val primaryLabel =
    mainActionLabel(primaryAction)
  // The max width keeps long meta lines from stretching across wide screens. The title still
  // ellipsizes within that cap.
  Column(
    modifier = Modifier.widthIn(max = 640.dp),
    verticalArrangement = Arrangement.Top,
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      text = entry.label,
      style = MaterialTheme.typography.displaySmall,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
    )
    Spacer(modifier = Modifier.height(4.dp))
    // listOfNotNull drops any null item, so an entry without a title id, version or experimental
    // tag adds no empty slot. needsTags is appended after the null filtering. For PORTING with
    // portProgress 0.437, the status item ends in " 43%", because toInt truncates rather than
    // rounds.
    val meta =
      listOfNotNull(
        // title id · version · status (with the live percent while porting) · experimental, then the needs tags.
        titleId,
        versionTag(pack),
        statusLabel(status) + if (status == GameStatus.PORTING) " ${(portProgress * 100).toInt()}%" else "",
        experimentalTag(pack),
      ) + needsTags(profile, pack)
    // The separator has two spaces on each side of the dot, so an empty meta list renders as an
    // empty string.
    Text(
      text = meta.joinToString("  ·  "),
      style = MaterialTheme.typography.bodyMedium,
      color = MaterialTheme.colorScheme.onSurfaceVariant,
    )
    Spacer(modifier = Modifier.height(14.dp))
    // the primary Build / Run pill + the ⚙︎ config button, side by side.
    Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.CenterVertically) {
      // Modifier order matters here. Clipping first bounds both the cream fill and the click
      // ripple to the pill shape, and padding after clickable makes the whole padded area
      // tappable. RoundedCornerShape(50) is 50 percent, which gives fully round ends.
      Row(
        modifier =
          Modifier.clip(RoundedCornerShape(50))
            .background(NxPalette.cream)
            .clickable {
              // This uses the same primaryAction that produced the label, so the callback fired
              // always matches the text shown.
              when (primaryAction) {
                MainAction.BUILD -> onBuild()
                MainAction.RUN -> onRun()
                MainAction.VIEW_BUILD -> onViewBuild()
              }
            }
            .padding(horizontal = 30.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // The null description marks the icon as decorative. The label Text beside it carries the
        // meaning.
        Icon(
          imageVector = Icons.Filled.PlayArrow,
          contentDescription = null,
          tint = Color.Black,
          modifier = Modifier.size(20.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
          text = primaryLabel,
          style = MaterialTheme.typography.titleMedium,
          color = Color.Black,
        )
      }
      // the ⚙︎ config button.
      Box(
        modifier =
          Modifier.clip(RoundedCornerShape(50))
            .background(Color.White.copy(alpha = 0.2f))
            .clickable(onClick = onConfigure)
            .padding(11.dp)
      ) {
        // The accessibility text follows status: only DONE reads as the run config, and every
        // other status reads as the port config.
        Icon(
          imageVector = Icons.Filled.Tune,
          contentDescription =
            stringResource(
              if (status == GameStatus.DONE) R.string.lib_run_config else R.string.lib_port_config
            ),
          tint = MaterialTheme.colorScheme.onBackground,
          modifier = Modifier.size(20.dp),
        )
      }
    }
  }
}

// Previews for three states: not built, ready to run, and stale.

@Preview
@Composable
private fun HeroDetailsNotBuiltPreview() {
  PreviewSurface {
    // profile is left at its null default. withPack = false gives an entry without a pack, so
    // pack-derived meta items can drop out.
    HeroDetails(
      entry = previewEntry("0100000000010000", "Sample Game", withPack = false),
      status = GameStatus.NOT_PORTED,
      portProgress = 0f,
      onBuild = {},
      onRun = {},
      onViewBuild = {},
      onConfigure = {},
    )
  }
}

@Preview
@Composable
private fun HeroDetailsReadyPreview() {
  PreviewSurface {
    // DONE with full progress; the percent suffix is not added because the status is not PORTING.
    HeroDetails(
      entry = previewEntry("0100000000010000", "Sample Game"),
      status = GameStatus.DONE,
      portProgress = 1f,
      onBuild = {},
      onRun = {},
      onViewBuild = {},
      onConfigure = {},
    )
  }
}

@Preview
@Composable
private fun HeroDetailsStalePreview() {
  PreviewSurface {
    // The status matches the ready preview, so any visible difference comes only through the stale
    // entry's data, not through the primary action.
    HeroDetails(
      entry = previewEntry("0100000000010000", "Sample Game", stale = true),
      status = GameStatus.DONE,
      portProgress = 1f,
      onBuild = {},
      onRun = {},
      onViewBuild = {},
      onConfigure = {},
    )
  }
}
