/*
 * Draws the Storage settings section from the StorageViewModel snapshot. It shows a measure row
 * whose label and hint reflect scan progress or the time of the last measurement, a total row, one
 * row per item and two fixed notes. Two effects report visibility and foreground state to the view
 * model, which decides when measuring runs. UsageRow, partText and amount turn items and parts
 * into localized text, marking sizes that could only be partly counted.
 */
package com.nx.android.feature.storage

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.res.stringResource
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.nx.android.R
import com.nx.android.core.ui.components.ActionRow
import com.nx.android.core.ui.components.InfoRow
import com.nx.android.core.ui.components.NoteRow
import com.nx.android.core.ui.components.sizeText
import com.nx.android.domain.StorageUsage
import java.text.DateFormat
import java.util.Date

/**
 * Settings › Storage: what each game takes on disk. Measuring runs only while this section is
 * shown and the app is in the foreground; the button forces a fresh measurement.
 */
@Composable
fun StorageSection(viewModel: StorageViewModel) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val snapshot = state.snapshot

    // Entering the section starts a (gated) measurement, leaving it stops one.
    DisposableEffect(viewModel) {
        // The section is reported visible on entry and not visible in onDispose. Keying on
        // viewModel repeats this pair if the view model instance changes.
        viewModel.setVisible(true)
        onDispose { viewModel.setVisible(false) }
    }
    // Started and stopped follow the screen's lifecycle; the observer is told the current state
    // as soon as it is added.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Keyed on both the lifecycle and the view model, so either one changing removes the old
    // observer and adds a fresh one. Removing it in onDispose stops callbacks once the section
    // leaves the screen.
    DisposableEffect(lifecycle, viewModel) {
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                // Only START and STOP change the foreground flag; RESUME, PAUSE and the other
                // events fall to the empty branch.
                Lifecycle.Event.ON_START -> viewModel.setForeground(true)
                Lifecycle.Event.ON_STOP -> viewModel.setForeground(false)
                else -> {}
            }
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }

    // Progress leaves out parts in the UNKNOWN state from both counts. For example, 5 parts with 1
    // UNKNOWN, 2 RUNNING and 2 DONE give "2 of 4".
    val parts = snapshot.items.flatMap { it.parts }.filter { it.state != StorageUsage.State.UNKNOWN }
    // Every known part that is neither PENDING nor RUNNING counts as done, FAILED and PARTIAL
    // parts included.
    val done = parts.count { it.state != StorageUsage.State.PENDING && it.state != StorageUsage.State.RUNNING }
    ActionRow(
        stringResource(R.string.storage_measure_title),
        stringResource(if (snapshot.scanning) R.string.storage_measuring else R.string.storage_measure_action),
        enabled = !snapshot.scanning,
        hint = when {
            // scanning is checked first, so progress replaces the last-measured time while a scan
            // runs, even when an earlier scan exists.
            snapshot.scanning -> stringResource(R.string.storage_measuring_progress, done, parts.size)
            // scannedAt is passed to Date as epoch milliseconds; zero or less means no measurement
            // has been taken and falls through to the not-measured hint.
            snapshot.scannedAt > 0 -> stringResource(
                R.string.storage_measured_at,
                DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(snapshot.scannedAt)),
            )
            else -> stringResource(R.string.storage_not_measured)
        },
        onClick = { viewModel.measureNow() },
    )

    // The total sums every item's bytes, whatever the state of its parts.
    val total = snapshot.items.sumOf { it.bytes }
    // The total row is hidden only when nothing was ever measured and the sum is zero.
    if (snapshot.scannedAt > 0 || total > 0) {
        InfoRow(
            label = stringResource(R.string.storage_total, amount(total, snapshot.items.any { it.partial })),
            value = null, hint = null, status = null, action = null,
        )
    }
    snapshot.items.forEach { item -> UsageRow(item) }

    NoteRow(stringResource(R.string.storage_note_rules))
    NoteRow(stringResource(R.string.storage_note_scope))
}

/** One game (or the unlinked folders): its total, and each part with its role and size. */
@Composable
private fun UsageRow(item: StorageUsage.Item) {
    // isNotEmpty is needed because all() is true for an empty list; without it, an item with no
    // parts would be labelled failed.
    val failed = item.parts.isNotEmpty() && item.parts.all { it.state == StorageUsage.State.FAILED }
    InfoRow(
        label = if (item.id == StorageUsage.ORPHAN_ID) stringResource(R.string.storage_orphan) else item.name,
        value = if (failed) stringResource(R.string.storage_failed) else amount(item.bytes, item.partial),
        hint = item.parts.map { partText(it) }.joinToString("\n"),
        status = null,
        action = null,
    )
}

@Composable
private fun partText(part: StorageUsage.Part): String {
    val role = stringResource(
        when (part.role) {
            StorageUsage.Role.WORKSPACE -> R.string.storage_role_workspace
            StorageUsage.Role.PACK -> R.string.storage_role_pack
            StorageUsage.Role.OUTSIDE -> R.string.storage_role_outside
        },
    )
    // The order decides precedence. An OUTSIDE part always reads as not counted, whatever its
    // state. After that come unreachable, failed, the ellipsis for pending or running, and only
    // then a size, which is marked partial when the part's state is PARTIAL.
    val size = when {
        part.role == StorageUsage.Role.OUTSIDE -> stringResource(R.string.storage_outside_not_counted)
        part.state == StorageUsage.State.UNKNOWN -> stringResource(R.string.storage_unreachable)
        part.state == StorageUsage.State.FAILED -> stringResource(R.string.storage_failed)
        part.state == StorageUsage.State.PENDING || part.state == StorageUsage.State.RUNNING -> "…"
        else -> amount(part.bytes, part.state == StorageUsage.State.PARTIAL)
    }
    // The result reads as the role, a middle dot, then the size text.
    return "$role · $size"
}

/** A size, as "at least …" when part of it could not be counted. */
@Composable
private fun amount(bytes: Long, partial: Boolean): String =
    if (partial) stringResource(R.string.storage_partial_value, sizeText(bytes)) else sizeText(bytes)
