package com.nx.android.game.input

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.view.MotionEvent
import android.view.View
import android.widget.Toast
import com.nx.android.R
import com.nx.android.data.PrefsStore
import com.nx.android.data.library.LibraryFileScanner
import com.nx.android.game.Native
import java.io.File

/** Label for control [c]: localized stick/dpad/menu/minus/plus names, L3/R3, else the upper-cased name. */
fun padControlLabel(c: PadControl, ctx: Context): String = when {
    // Any stick not named "stick_r" gets the left-stick label.
    c.kind == "stick" -> ctx.getString(if (c.name == "stick_r") R.string.editor_ctl_stick_r else R.string.editor_ctl_stick_l)
    c.kind == "dpad" -> ctx.getString(R.string.editor_ctl_dpad)
    c.kind == "menu" -> ctx.getString(R.string.editor_ctl_menu)
    c.name == "minus" -> ctx.getString(R.string.editor_ctl_minus)
    c.name == "plus" -> ctx.getString(R.string.editor_ctl_plus)
    // These two get fixed, untranslated labels.
    c.name == "ls" -> "L3"
    c.name == "rs" -> "R3"
    else -> c.name.uppercase()
}

/**
 * The on-screen pad over the game. It draws the engine's layout ([Native.padLayout]) and turns
 * the touches the activity forwards to [onTouch] into [Native.padInput]; it never takes touches
 * itself. Geometry is kept in fractions of the view height, the space [PadEditor] edits in.
 * Visibility and opacity are global settings, the style and the hidden controls are per title.
 */
class PadView(
    context: Context,
    private val store: PrefsStore,
    pack: File?,
    titleId: String?,
) : View(context) {
    private val title = titleId ?: pack?.let { LibraryFileScanner.manifestTitleId(it) }
    private val prefs = PadPrefs(context)
    private val router = PadRouter()
    private val out = PadOutput()
    private var layout = PadLayout()
    private var ctrls: List<PadControl> = emptyList()
    private var hidden = PadHidden.parse(prefs.str(PadHidden.key(title)))
    private var editing = false
    private var player1Taken = false
    private var ids = IntArray(0)
    private var xs = FloatArray(0)
    private var ys = FloatArray(0)
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER }

    /** Called when the menu control is tapped (not dragged). */
    var onMenuTapped: () -> Unit = {}

    var shown: Boolean = store.bool(KEY_SHOWN, true)
        set(v) { field = v; store.put(KEY_SHOWN, v); release(); pushPrefs(); invalidate() }

    /** 0..100 percent. */
    var opacity: Int = store.str(KEY_OPACITY).toIntOrNull() ?: 60
        set(v) { field = v.coerceIn(0, 100); store.put(KEY_OPACITY, field.toString()); pushPrefs(); invalidate() }

    var style: PadStyle = PadStyle.of(prefs.str(PadStyle.key(title)))
        set(v) { field = v; prefs.put(PadStyle.key(title), v.key); invalidate() }

    /** Layout units to fractions of the view height. */
    private val k get() = layout.scale / (if (layout.h > 0f) layout.h else 1f)

    /** A pad bound to player 1 takes over: the touch controls step aside, except the menu. */
    fun setPlayer1Taken(taken: Boolean) {
        if (taken == player1Taken) return
        player1Taken = taken
        release()
        invalidate()
    }

    /** Re-reads the layout from the engine; an unreadable one keeps the last. */
    fun fetchLayout() {
        layout = runCatching { PadLayout.parse(Native.padLayout()) }.getOrNull() ?: return
        ctrls = layout.controls.map { c ->
            c.copy(cx = c.cx * k, cy = c.cy * k, hw = c.hw * k, hh = c.hh * k, r = c.r * k,
                reach = c.reach * k, hidden = c.name in hidden)
        }
        invalidate()
    }

    fun controls(): List<PadControl> = ctrls

    fun onTouch(e: MotionEvent) {
        if (editing) return
        val n = e.pointerCount
        if (ids.size < n) { ids = IntArray(n); xs = FloatArray(n); ys = FloatArray(n) }
        for (i in 0 until n) { ids[i] = e.getPointerId(i); xs[i] = e.getX(i); ys[i] = e.getY(i) }
        val h = height.toFloat()
        val visible = shown && !player1Taken
        // Out of sight, every control but the menu counts as a miss.
        val list = if (visible) ctrls else ctrls.map { if (it.isMenu) it else it.copy(hidden = true) }
        val menuHeld = router.menuPointer
        router.route(e.actionMasked, e.actionIndex, ids, xs, ys, n, list, h, out)
        val menu = list.indexOfFirst { it.isMenu }
        val mi = if (router.menuPointer >= 0) e.findPointerIndex(router.menuPointer) else -1
        if (menu >= 0 && mi >= 0 && router.menuMoved(e.getX(mi), e.getY(mi), h)) {
            // The menu control follows the finger; it is saved where it is let go.
            val (fx, fy) = router.menuPosition(e.getX(mi), e.getY(mi), list[menu], width.toFloat(), h)
            edit(menu) { it.copy(cx = fx * width / h, cy = fy) }
        } else if (menu >= 0 && menuHeld >= 0 && router.menuPointer < 0 && router.menuDragged) save(menu)
        runCatching { Native.padInput(out.buttons, out.lx, out.ly, out.rx, out.ry, out.ids, out.xs, out.ys) }
        if (router.takeMenuTap()) onMenuTapped()
        invalidate()
    }

    fun openEditor() { editing = true; release(); invalidate() }

    fun closeEditor() { editing = false; invalidate() }

    fun moveControl(i: Int, cx: Float, cy: Float) = edit(i) { it.copy(cx = cx, cy = cy) }

    fun dropControl(i: Int, cx: Float, cy: Float) { moveControl(i, cx, cy); save(i) }

    fun previewSize(i: Int, size: Float) = edit(i) { padResized(it, size.coerceIn(PAD_SIZE_MIN, PAD_SIZE_MAX), k) }

    fun commitSize(i: Int, size: Float) { previewSize(i, size); save(i) }

    fun cancelPreview(i: Int) = fetchLayout()

    fun hideControl(i: Int) {
        val c = ctrls.getOrNull(i) ?: return
        setHidden(hidden + c.name)
        Toast.makeText(context, R.string.editor_hidden_toast, Toast.LENGTH_SHORT).show()
    }

    fun showControl(i: Int) { ctrls.getOrNull(i)?.let { setHidden(hidden - it.name) } }

    /** Back to the engine's default layout, every control shown. */
    fun resetControls() {
        runCatching { Native.padLayoutReset(); Native.padLayoutSave() }
        setHidden(emptySet())
    }

    private fun edit(i: Int, change: (PadControl) -> PadControl) {
        if (i !in ctrls.indices) return
        ctrls = ctrls.toMutableList().also { it[i] = change(it[i]) }
        invalidate()
    }

    /** Hands control [i]'s place and size to the engine, which keeps the layout. */
    private fun save(i: Int) {
        val c = ctrls.getOrNull(i) ?: return
        runCatching { Native.padLayoutSet(i, c.cx / k, c.cy / k, c.s); Native.padLayoutSave() }
        fetchLayout()
    }

    private fun setHidden(names: Set<String>) {
        hidden = names
        prefs.put(PadHidden.key(title), PadHidden.format(names))
        fetchLayout()
    }

    private fun release() {
        router.release()
        runCatching { Native.padReleaseAll() }
    }

    private fun pushPrefs() { runCatching { Native.padPrefs(shown, opacity) } }

    override fun onDraw(canvas: Canvas) {
        val h = height.toFloat()
        val visible = shown && !player1Taken
        val alpha = opacity * 255 / 100
        val pressed = router.pressedControls()
        text.textSize = h * 0.03f
        for ((i, c) in ctrls.withIndex()) {
            // The editor shows hidden controls faintly, so they can be tapped back.
            if (!editing && (c.hidden || !(visible || c.isMenu))) continue
            val a = if (c.hidden) alpha / 3 else alpha
            val x = c.cx * h; val y = c.cy * h
            fill.color = Color.argb(if (i in pressed) a * 3 / 4 else a / 3, 255, 255, 255)
            if (style == PadStyle.PACK) {
                canvas.drawRoundRect(x - c.hw * h, y - c.hh * h, x + c.hw * h, y + c.hh * h, c.r * h, c.r * h, fill)
            } else canvas.drawCircle(x, y, c.m * h, fill)
            text.color = Color.argb(a, 255, 255, 255)
            if (c.isStick) {
                // The knob shows the stick's travel.
                val o = if (c.name == "stick_r") 2 else 0
                canvas.drawCircle(x + router.knobs[o] * c.hw * h, y + router.knobs[o + 1] * c.hw * h, c.m * h * 0.45f, text)
            } else canvas.drawText(padControlLabel(c, context), x, y + text.textSize / 3, text)
        }
    }

    companion object {
        const val KEY_SHOWN = "pad.shown"
        const val KEY_OPACITY = "pad.opacity"
    }
}
