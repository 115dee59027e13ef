/*
 * in-app file and folder browser built from composables. FilePickerScreen keeps the current File
 * in remembered state, seeded by nearestExisting. It lists the directory that File denotes, or the
 * parent of a chosen file, and turns the listing into sorted entries with buildEntries and
 * matchesExtension. PickerTopBar moves that state up one level or to another volume root through
 * callbacks, and the bottom row hands the current File to onPicked once it fits the mode. volumes
 * pairs a display name with a root directory, and a path belongs to a volume when it equals the
 * root or starts with the root plus a slash.
 */
package com.nx.android.feature.filepicker

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.grid.GridCells
import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyVerticalGrid
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Folder
import androidx.compose.material.icons.filled.Note
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.core.ui.components.CapsuleButton
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.theme.NxPalette
import java.io.File

/**
 * last resort for nearestExisting, returned only when there are no volumes and neither the initial
 * path nor any of its parents is an existing directory.
 */
private val StorageRootFallback = File("/storage/emulated/0")

/**
 * in-app storage picker.
 *
 * starts from the initial path or the nearest directory that still
 * exists.
 * shows directories first, then matching files for file mode.
 * lets the user choose the current directory in folder mode, or a file
 * in file mode.
 */
@Composable
fun FilePickerScreen(
    req: PickerRequest,
    volumes: List<Pair<String, File>>,
    onPicked: (File) -> Unit,
    onCancel: () -> Unit,
) {
    // keyed on req and volumes, so a new request or a changed volume list resets the location to a
    // fresh starting point, while navigation survives ordinary recompositions.
    val currentState = remember(req, volumes) {
        mutableStateOf(nearestExisting(req.initial, volumes))
    }
    var current by currentState

    // current may be a chosen file rather than a directory; this flag drives both the listed
    // directory and whether the pick button is enabled.
    val browsing = remember(current) { current.isDirectory }
    // for a chosen file the grid keeps showing its parent, e.g. current
    // /storage/emulated/0/Roms/a.iso lists /storage/emulated/0/Roms; a file with no parent falls
    // back to itself.
    val dir = remember(current, browsing) {
        if (browsing) current else current.parentFile ?: current
    }
    // listFiles returns null when the directory can't be read or isn't a directory, and that case
    // is treated as an empty listing.
    val children = remember(dir) {
        dir.listFiles()?.toList() ?: emptyList()
    }
    val entries = remember(children, req.mode, req.extensions) {
        buildEntries(children, req.mode, req.extensions)
    }
    // the trailing slash in the prefix test stops /storage/emulated/01 from counting as inside a
    // volume rooted at /storage/emulated/0.
    val volumeNow = volumes.firstOrNull {
        current.path == it.second.path || current.path.startsWith(it.second.path + "/")
    }
    val atRoot = volumeNow != null && current.path == volumeNow.second.path

    // file mode needs a chosen file, and every other mode needs a directory, so e.g. in file mode
    // the button stays disabled while only a folder is open.
    val canPick = if (req.mode == PickerMode.FILE) !browsing else browsing

    // system back closes the whole picker through onCancel instead of moving up a directory;
    // moving up is only done by the top bar button.
    BackHandler { onCancel() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NxPalette.background),
    ) {
        PickerTopBar(
            title = req.title,
            current = current,
            volumes = volumes,
            onUp = {
                val up = current.parentFile
                current = up ?: volumeNow?.second ?: current
            },
            onVolume = { current = it },
        )

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth(),
        ) {
            // an unreadable or empty directory shows the no-files text; a non-empty directory with
            // no entries can only happen in file mode, when it holds no subfolders and no file
            // with a wanted extension.
            if (children.isEmpty()) {
                PickerEmpty(text = stringResource(R.string.picker_no_files))
            } else if (entries.isEmpty()) {
                PickerEmpty(text = stringResource(R.string.picker_no_game_files))
            } else {
                LazyVerticalGrid(
                    columns = GridCells.Adaptive(160.dp),
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(horizontal = 16.dp, vertical = 8.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    // receives the MutableState holder itself, not a snapshot of current.
                    val itemContent = FilePickerItemContent(entries, browsing, currentState)
                    // one cell per entry; the lambdas given here map an entry to its path and give
                    // every cell a span of one column.
                    items(
                        count = entries.size,
                        key = FilePickerItemKey({ it.file.path }, entries),
                        span = FilePickerItemSpan({ _, _ -> GridItemSpan(1) }, entries),
                        contentType = FilePickerItemContentType(FilePickerItemContentTypeDefault, entries),
                    ) { itemContent.invoke(this, it) }
                }
            }
        }

        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 16.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Spacer(modifier = Modifier.weight(1f))
            QuietButton(
                label = stringResource(R.string.common_cancel),
                onClick = onCancel,
                modifier = Modifier.heightIn(min = 48.dp),
            )
            CapsuleButton(
                label = stringResource(
                    if (req.mode == PickerMode.FILE) {
                        R.string.picker_pick_file
                    } else {
                        R.string.picker_pick_folder
                    },
                ),
                onClick = { onPicked(current) },
                modifier = Modifier.heightIn(min = 48.dp),
                enabled = canPick,
            )
        }
    }
}

@Composable
private fun PickerEmpty(text: String) {
    Box(
        modifier = Modifier.fillMaxSize(),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = text,
            style = MaterialTheme.typography.bodyMedium,
            color = NxPalette.unbuilt,
        )
    }
}

@Composable
private fun PickerTopBar(
    title: String,
    current: File,
    volumes: List<Pair<String, File>>,
    onUp: () -> Unit,
    onVolume: (File) -> Unit,
) {
    // same volume membership test as in FilePickerScreen, recomputed here from current so the chip
    // label follows each navigation.
    val volumeNow = volumes.firstOrNull {
        current.path == it.second.path || current.path.startsWith(it.second.path + "/")
    }
    var expanded by remember { mutableStateOf(false) }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // the up control is disabled and dimmed only when current exactly equals some volume root;
        // any path below a root, or outside all volumes, can still move up.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(50))
                .background(NxPalette.surface)
                .clickable(enabled = !atVolumeRoot(current, volumes), onClick = onUp),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                imageVector = Icons.AutoMirrored.Filled.ArrowBack,
                contentDescription = stringResource(R.string.picker_up),
                modifier = Modifier.size(22.dp),
                tint = if (!atVolumeRoot(current, volumes)) {
                    MaterialTheme.colorScheme.onBackground
                } else {
                    NxPalette.unbuilt
                },
            )
        }
        Spacer(modifier = Modifier.width(12.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.onBackground,
            )
            Text(
                text = current.path,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
        // the volume switcher appears only when there are at least two volumes to choose between.
        if (volumes.size > 1) {
            Box(contentAlignment = Alignment.TopStart) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(50))
                        .background(NxPalette.surface)
                        .clickable { expanded = true }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                ) {
                    Text(
                        text = volumeNow?.first
                            ?: stringResource(R.string.picker_section_storage),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onBackground,
                    )
                    Icon(
                        imageVector = Icons.Filled.ArrowDropDown,
                        contentDescription = stringResource(R.string.picker_switch_volume),
                        modifier = Modifier.size(18.dp),
                        tint = MaterialTheme.colorScheme.onBackground,
                    )
                }
                DropdownMenu(
                    expanded = expanded,
                    onDismissRequest = { expanded = false },
                ) {
                    // each volume whose root equals or contains current gets a check mark, so
                    // nested roots can show more than one.
                    volumes.forEach { (name, volume) ->
                        val picked = current.path == volume.path ||
                            current.path.startsWith(volume.path + "/")
                        DropdownMenuItem(
                            text = {
                                Row(
                                    verticalAlignment = Alignment.CenterVertically,
                                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                                ) {
                                    if (picked) {
                                        Icon(
                                            imageVector = Icons.Filled.Check,
                                            contentDescription = null,
                                            modifier = Modifier.size(16.dp),
                                            tint = NxPalette.ready,
                                        )
                                    }
                                    Text(
                                        text = name,
                                        color = if (picked) {
                                            NxPalette.cream
                                        } else {
                                            MaterialTheme.colorScheme.onBackground
                                        },
                                    )
                                }
                            },
                            onClick = {
                                expanded = false
                                onVolume(volume)
                            },
                        )
                    }
                }
            }
        }
    }
}

/**
 * exact path comparison only, e.g. /storage/emulated/0 is a root but /storage/emulated/0/Roms is
 * not.
 */
private fun atVolumeRoot(
    current: File,
    volumes: List<Pair<String, File>>,
): Boolean {
    return volumes.any { it.second.path == current.path }
}

/**
 * one grid cell; actionable both enables the click and picks the bright or dimmed colours, and
 * picked adds a check icon next to the type icon.
 */
@Composable
internal fun PickerTile(
    label: String,
    directory: Boolean,
    actionable: Boolean,
    picked: Boolean,
    onClick: () -> Unit,
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clip(RoundedCornerShape(14.dp))
            .background(NxPalette.surface)
            .clickable(enabled = actionable, onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start,
        ) {
            Icon(
                imageVector = pickerIcon(directory),
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = if (actionable) NxPalette.cream else NxPalette.unbuilt,
            )
            if (picked) {
                Spacer(modifier = Modifier.width(6.dp))
                Icon(
                    imageVector = Icons.Filled.Check,
                    contentDescription = null,
                    modifier = Modifier.size(16.dp),
                    tint = NxPalette.ready,
                )
            }
        }
        // labels wrap to at most two lines before being cut with an ellipsis.
        Text(
            text = label,
            style = MaterialTheme.typography.bodySmall,
            color = if (actionable) {
                MaterialTheme.colorScheme.onBackground
            } else {
                NxPalette.unbuilt
            },
            maxLines = 2,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

private fun pickerIcon(directory: Boolean): ImageVector {
    if (directory) {
        return Icons.Filled.Folder
    }
    return Icons.Filled.Note
}

private fun buildEntries(
    children: List<File>,
    mode: PickerMode,
    extensions: Set<String>,
): List<PickerEntry> {
    // directories are always kept and actionable; in file mode only files with a matching
    // extension are kept, and in other modes every file is kept but shown as not actionable.
    return children.mapNotNull { child ->
        when {
            child.isDirectory -> PickerEntry(file = child, isDirectory = true, actionable = true)
            mode == PickerMode.FILE && matchesExtension(child.name, extensions) ->
                PickerEntry(file = child, isDirectory = false, actionable = true)
            mode == PickerMode.FILE -> null
            else -> PickerEntry(file = child, isDirectory = false, actionable = false)
        }
    }.sortedWith(
        compareBy<PickerEntry>(
            { it.file.name.startsWith(".") },
            { !it.isDirectory },
            { it.file.name.lowercase() },
        ),
    )
}

private fun matchesExtension(
    name: String,
    extensions: Set<String>,
): Boolean {
    // an empty extension set accepts every file.
    if (extensions.isEmpty()) return true
    val lower = name.lowercase()
    // each extension is trimmed, stripped of one leading dot and lowercased, e.g. " .ISO" becomes
    // ".iso", which matches "Game.ISO" after lowercasing the name.
    return extensions.any { ext ->
        lower.endsWith(".${ext.trim().removePrefix(".").lowercase()}")
    }
}

/**
 * the starting location for the screen: the closest existing directory at or above dir when it
 * lies inside a volume, otherwise the first volume root.
 */
fun nearestExisting(
    dir: File?,
    volumes: List<Pair<String, File>>,
): File {
    val roots = volumes.map { it.second }
    var probe = dir
    // climbs from a file or a missing path to its closest existing ancestor, e.g.
    // /storage/emulated/0/Roms/gone/x.iso ends at /storage/emulated/0/Roms; a null dir skips the
    // loop.
    while (probe != null && !probe.isDirectory) probe = probe.parentFile
    if (probe != null && roots.any { probe.path == it.path || probe.path.startsWith(it.path + "/") }) {
        return probe
    }
    // with no volumes an existing probe is still returned, and the fixed storage root is used only
    // when both are missing.
    return roots.firstOrNull() ?: probe ?: StorageRootFallback
}
