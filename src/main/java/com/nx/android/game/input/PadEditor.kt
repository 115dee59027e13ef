package com.nx.android.game.input

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.android.R
import kotlin.math.roundToInt

/**
 * Edit mode for the on-screen pad.
 *
 * PRESS a control and DRAG it to move it (release to drop). RELEASE at the
 * picked-up spot (untouched) = OPEN that button's size dialog. A press held
 * in place past the long-press timeout reports onLongPress.
 *
 * Drag is keyed to where the FINGER lands, not the button's center (see the
 * grabOffset comment below).
 */
// Pointer travel (fraction of layout height) before a press counts as a drag
// instead of a tap.
private const val DRAG_SLOP = 0.02f

// Size dialog slider: 0.5..2.0 in 0.05 steps.
private const val SCALE_STEPS = 29

/**
 * v * 20 counts twentieths. 1.5 gives 30, which is even, so "1.5x"; 1.55 gives 31, which is odd,
 * so "1.55x".
 */
private fun formatScale(v: Float): String =
    // One decimal on tenths, two on hundredths.
    (if ((v * 20).roundToInt() % 2 == 0) "%.1f".format(v) else "%.2f".format(v)) + "x"

@Composable
fun padControlName(c: PadControl): String = padControlLabel(c, LocalContext.current)

@Composable
fun PadEditor(
    controls: () -> List<PadControl>,
    onDrag: (idx: Int, cx: Float, cy: Float) -> Unit,
    onDrop: (idx: Int, cx: Float, cy: Float) -> Unit,
    onSizePreview: (idx: Int, scale: Float) -> Unit,
    onSizeCommit: (idx: Int, scale: Float) -> Unit,
    onSizeCancel: (idx: Int) -> Unit,
    onLongPress: (idx: Int) -> Unit,
    onShow: (idx: Int) -> Unit,
    onDone: () -> Unit,
) {
    // -1 means no size dialog is open.
    var dialogCtl by remember { mutableIntStateOf(-1) }

    Box(Modifier.fillMaxSize()) {
        // The whole pad area is one pointer surface (keyed to the open dialog
        // so sliders get clean input): press a button = grab & maybe drag.
        // The handler is remembered on the lambda set it captures.
        val areaHandler = remember(
            controls, onDrag, onDrop, onLongPress, onShow,
        ) {
            PointerInputEventHandler {
                if (dialogCtl >= 0) return@PointerInputEventHandler
                awaitEachGesture {
                    // Fresh list every gesture.
                    val list = controls()
                    // requireUnconsumed = false lets a press that was already consumed elsewhere
                    // still start a gesture.
                    val down = awaitFirstDown(requireUnconsumed = false)
                    val h = size.height.toFloat()
                    val w = size.width.toFloat()
                    val idx = PadHit.at(list, down.position.x, down.position.y,
                        h)
                    if (idx < 0) return@awaitEachGesture  // nothing hit
                    // Read once per gesture, so hw, hh and the starting center stay fixed while
                    // onDrag moves the control.
                    val ctl = list[idx]

                    // The pad maps px -> cx with a single factor (h), so cx and
                    // cy live on the SAME px scale: ONE drag threshold, ONE
                    // conversion (x corrected by w/h), both consistent.
                    val dragSlop = DRAG_SLOP * h
                    // Guards the division against a zero height.
                    val aspect = if (h > 0f) w / h else 1f
                    // cx/cy are the size anchor; the button centers on them too.
                    // The drag is keyed to wherever the finger first lands (not
                    // the control's center).
                    val grabOffsetX = ctl.cx * h - down.position.x
                    val grabOffsetY = ctl.cy * h - down.position.y

                    val holdMs = viewConfiguration.longPressTimeoutMillis
                    // All positions in the shared cx/cy px-fraction space.
                    var anchorX = ctl.cx; var anchorY = ctl.cy
                    var lastTime = down.uptimeMillis
                    var dragging = false; var fired = false
                    while (true) {
                        // Race the remaining hold against the next finger
                        // event, so a press-and-hold in place fires without
                        // waiting for movement. Only reached while neither a
                        // drag nor the long-press has happened — one gesture
                        // can fire at most once.
                        val remainingHold = (holdMs -
                            (lastTime - down.uptimeMillis)).coerceAtLeast(1L)
                        // Remaining hold counts from the down to the latest event. With a 500 ms
                        // timeout and the last event 200 ms in, 300 ms are left. It is floored at
                        // 1 ms so the timeout stays positive. After a drag or a fired long-press,
                        // events are awaited with no deadline.
                        val event = if (dragging || fired) awaitPointerEvent()
                            else withTimeoutOrNull(remainingHold) {
                                awaitPointerEvent()
                            }
                        // A timeout means the finger stayed within the slop for the whole hold.
                        // Once this fires, later movement never drags and the release does
                        // nothing.
                        if (event == null) { onLongPress(idx); fired = true; continue }
                        val change = event.changes
                            .firstOrNull { it.pressed } ?: break
                        lastTime = event.changes.first().uptimeMillis
                        val dxa = change.position.x - down.position.x
                        val dya = change.position.y - down.position.y
                        // Comparing squared distances avoids a square root. With h = 1000 the slop
                        // is 20 px from the down point.
                        if (!dragging && dxa * dxa + dya * dya > dragSlop * dragSlop)
                            dragging = true
                        if (dragging && !fired) {
                            // Finger position plus grab offset, in the cx/cy
                            // px-fraction space, clamped per axis by padDragPos
                            // (x with the w/h aspect correction).
                            anchorX = padDragPos((change.position.x + grabOffsetX) / h,
                                ctl.hw, aspect)
                            // cy is already a fraction of h, so y needs no aspect correction.
                            anchorY = padDragPos(
                                (change.position.y + grabOffsetY) / h,
                                ctl.hh, 1f)
                            onDrag(idx, anchorX, anchorY)
                            // Only consume once dragging starts.
                            event.changes.forEach { it.consume() }
                        }
                    }
                    // Finger up: the touched button opens its size dialog
                    // (only a release where the grab went untouched); a
                    // dragged button drops at the last dragged anchor; a
                    // gesture that fired its long-press does nothing more.
                    // A HIDDEN button is a legal tap target: it is shown.
                    if (!fired) {
                        if (dragging) {
                            onDrop(idx, anchorX, anchorY)
                        } else if (ctl.hidden) {
                            onShow(idx)
                        } else dialogCtl = idx
                    }
                }
            }
        }
        // Keying on dialogCtl restarts the handler whenever the dialog opens or closes. While one
        // is open the handler returns at once, so the pad takes no gestures.
        Box(Modifier.fillMaxSize().pointerInput(dialogCtl, areaHandler))

        // Done chip, top-right.
        Box(
            Modifier.align(Alignment.TopEnd).padding(14.dp)
                .clip(RoundedCornerShape(50))
                .background(Color.Black.copy(alpha = 0.55f))
                .clickable(onClick = onDone)
                .padding(horizontal = 18.dp, vertical = 9.dp),
        ) {
            Text(stringResource(R.string.editor_done),
                color = Color.White, fontSize = 14.sp,
                fontWeight = FontWeight.Bold)
        }

        Text(stringResource(R.string.editor_hint),
            modifier = Modifier.align(Alignment.TopStart).padding(14.dp,
                top = 16.dp),
            color = Color.White.copy(alpha = 0.7f), fontSize = 12.sp)

        if (dialogCtl >= 0) {
            // An index past the current list shows no dialog.
            val ctl = controls().getOrNull(dialogCtl)
            if (ctl != null) {
                // Keyed on dialogCtl so that opening another control starts from that control's
                // own stored scale.
                var scale by remember(dialogCtl) { mutableFloatStateOf(ctl.s) }
                AlertDialog(
                    onDismissRequest = {
                        onSizeCancel(dialogCtl); dialogCtl = -1
                    },
                    confirmButton = {
                        TextButton(onClick = {
                            onSizeCommit(dialogCtl, scale); dialogCtl = -1
                        }, content = okButtonLabel)
                    },
                    dismissButton = {
                        Row(
                            horizontalArrangement = Arrangement.Start,
                            verticalAlignment = Alignment.Top,
                        ) {
                            // Reset only previews 1x. Cancel or dismiss still reverts through
                            // onSizeCancel, and only Apply commits.
                            TextButton(onClick = {
                                scale = 1f
                                onSizePreview(dialogCtl, 1f)
                            }, content = resetLayoutButtonLabel)
                            TextButton(onClick = {
                                onSizeCancel(dialogCtl); dialogCtl = -1
                            }, content = cancelButtonLabel)
                        }
                    },
                    title = { Text(padControlName(ctl)) },
                    text = {
                        Column(Modifier.fillMaxWidth(),
                            horizontalAlignment = Alignment.CenterHorizontally) {
                            // A numeric readout above the slider.
                            Text(formatScale(scale), fontSize = 20.sp,
                                fontWeight = FontWeight.Bold)
                            // steps counts the stops between the two ends, so 29 gives 31
                            // positions 0.05 apart.
                            Slider(
                                value = scale,
                                onValueChange = {
                                    scale = it
                                    onSizePreview(dialogCtl, it)
                                },
                                valueRange = PAD_SIZE_MIN..PAD_SIZE_MAX, steps = SCALE_STEPS,
                            )
                        }
                    },
                )
            }
        }
    }
}
