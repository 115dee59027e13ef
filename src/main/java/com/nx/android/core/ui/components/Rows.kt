/*
 * Building blocks for settings-style lists. Most rows go through RowFrame, a full-width,
 * vertically centred Row with 10.dp gaps. Rows that lead with a label put LabelWithHint in a
 * weight(1f) slot, so the label takes the free width and the control sits at the end. PickRow and
 * LabelWithHint keep a local open flag in remember, so a menu or hint is open only while that row
 * stays composed, and it resets after recreation.
 */
package com.nx.android.core.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowLeft
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.nx.android.core.ui.theme.NxPalette

/** Secondary small text under a row or a control. */
@Composable
fun Hint(text: String, fontSize: TextUnit = 12.sp) {
    // fontSize overrides the size from bodySmall; it defaults to 12.sp.
    Text(text, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = fontSize)
}

/** A round state marker; the colour carries the state (NxPalette.ready, danger, building, unbuilt). */
@Composable
fun StatusDot(color: Color, size: Dp = 8.dp) {
    // Clip comes before background, so the fill is round; the default diameter is 8.dp.
    Box(Modifier.size(size).clip(CircleShape).background(color))
}

/** A titled group of content. */
@Composable
fun Section(title: String, content: @Composable ColumnScope.() -> Unit) {
    // spacedBy puts an 8.dp gap between the title and each child.
    Column(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
        Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
        content()
    }
}

/** A heading between groups of rows. */
@Composable
fun SubtitleRow(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.titleSmall,
        fontWeight = FontWeight.Bold,
        color = NxPalette.cream,
        modifier = Modifier.padding(top = 10.dp, bottom = 2.dp),
    )
}

/** A note under a group of rows. */
@Composable
fun NoteRow(text: String) {
    Text(
        text,
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(vertical = 4.dp),
    )
}

/**
 * A row that shows a state: [status] (a dot or a spinner), [label], [value] and [hint] under it,
 * and an [action] at the end. With [onClick] the whole row is tappable.
 */
@Composable
fun InfoRow(
    label: String,
    value: String?,
    hint: String? = null,
    status: (@Composable () -> Unit)? = null,
    action: (@Composable () -> Unit)? = null,
    onClick: (() -> Unit)? = null,
) {
    // clickable is added only with onClick, so other rows get no ripple or click semantics.
    RowFrame(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier) {
        status?.invoke()
        // weight(1f) gives the text column whatever width status and action leave.
        Column(Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            // A null value or hint leaves no empty line behind.
            value?.let { Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant) }
            hint?.let { Hint(it) }
        }
        action?.invoke()
    }
}

/** A row with one button ([action] is its label). */
@Composable
fun ActionRow(label: String, action: String, hint: String? = null, enabled: Boolean = true, onClick: () -> Unit) {
    RowFrame {
        LabelWithHint(label, hint, Modifier.weight(1f))
        // enabled goes straight to QuietButton, so a disabled row still shows its label and hint.
        QuietButton(action, onClick, enabled = enabled)
    }
}

/** A row that steps through choices with ‹ and ›. */
@Composable
fun ChoiceRow(label: String, value: String, hint: String? = null, onPrev: () -> Unit, onNext: () -> Unit) {
    RowFrame {
        LabelWithHint(label, hint, Modifier.weight(1f))
        IconButton(onClick = onPrev) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowLeft, contentDescription = null) }
        // The row keeps no choice state; onPrev and onNext must change value for the text to move.
        Text(value, style = MaterialTheme.typography.bodyMedium, color = NxPalette.cream)
        IconButton(onClick = onNext) { Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null) }
    }
}

/** A row with an on/off switch. */
@Composable
fun SwitchRow(label: String, value: Boolean, hint: String? = null, onChange: (Boolean) -> Unit) {
    RowFrame {
        LabelWithHint(label, hint, Modifier.weight(1f))
        // onChange receives the new state, and the switch moves only once the caller passes it
        // back as value.
        Switch(
            checked = value,
            onCheckedChange = onChange,
            colors = SwitchDefaults.colors(checkedTrackColor = NxPalette.ready, checkedThumbColor = NxPalette.background),
        )
    }
}

/**
 * A row that picks one of [options] (id to label) from a drop-down. A [selected] id that is null
 * or not among the options shows [systemDefaultLabel].
 */
@Composable
fun PickRow(
    label: String,
    options: List<Pair<String, String>>,
    selected: String?,
    onSelect: (String) -> Unit,
    systemDefaultLabel: String,
    hint: String? = null,
) {
    // Local, not saved, so the menu closes on recreation.
    var open by remember { mutableStateOf(false) }
    RowFrame {
        LabelWithHint(label, hint, Modifier.weight(1f))
        Box {
            Row(
                Modifier.clip(RoundedCornerShape(8.dp)).clickable { open = true }.padding(horizontal = 8.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                Text(
                    options.firstOrNull { it.first == selected }?.second ?: systemDefaultLabel,
                    style = MaterialTheme.typography.bodyMedium,
                    color = NxPalette.cream,
                )
                AccordionChevron()
            }
            // In the same Box as the value, so the menu is anchored there.
            DropdownMenu(expanded = open, onDismissRequest = { open = false }) {
                options.forEach { (id, text) ->
                    DropdownMenuItem(text = { Text(text) }, onClick = { open = false; onSelect(id) })
                }
            }
        }
    }
}

@Composable
private fun RowFrame(modifier: Modifier = Modifier, content: @Composable androidx.compose.foundation.layout.RowScope.() -> Unit) {
    Row(
        modifier.fillMaxWidth().padding(vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        content = content,
    )
}

/** The row's label; a hint hides behind the help icon next to it and opens below on a tap. */
@Composable
private fun LabelWithHint(label: String, hint: String?, modifier: Modifier) {
    // Each row keeps its own open flag, toggled by its help icon.
    var open by remember { mutableStateOf(false) }
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
            Text(label, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Medium)
            if (hint != null) {
                // The help icon appears only with a hint, and each tap toggles the text.
                Box(Modifier.clip(CircleShape).clickable { open = !open }.padding(4.dp)) { HintTrailingIcon() }
            }
        }
        // Both conditions are needed: a hint that turns null hides even while open is still true.
        if (hint != null && open) Hint(hint)
    }
}
