package com.nx.android.game.input

import kotlin.math.atan2
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sqrt

/**
 * Gesture core: per-pointer hold/drag, dpad directions, stick travel, menu
 * tap-vs-drag.
 *
 * [route] fills pre-allocated outputs: an empty gesture allocates nothing,
 * and a move reuses the output buffers when their size fits.
 */
class PadRouter {
    /** Live bitmask of held buttons ([route] output). */
    var buttons = 0L; private set
    private val held = HashMap<Int, Int>()       // pointerId -> ctrl index
    private val stickOx = HashMap<Int, Float>()  // sticks grab relative: grab-point centre
    private val stickOy = HashMap<Int, Float>()

    /** Control indices currently under a finger. */
    private val pressed = LinkedHashSet<Int>()

    /** Last stick deflection as `[lx, ly, rx, ry]` in [-1, 1]. */
    val knobs = FloatArray(4)

    var menuPointer = -1; private set
    var menuDragged = false; private set
    var menuTapped = false; private set
    private var menuOffX = 0f; private var menuOffY = 0f
    private var menuX0 = 0f; private var menuY0 = 0f

    /** Live dpad direction bits, also folded into [buttons]. */
    var dpadDir = 0L; private set

    /**
     * Read-and-clear, so each tap is reported only once.
     */
    fun takeMenuTap(): Boolean { val t = menuTapped; menuTapped = false; return t }

    /**
     * Returns the live set, not a copy.
     */
    fun pressedControls(): Set<Int> = pressed

    // reusable per-move scratch; only touched inside route().
    private val knob = FloatArray(4)
    private val gids = IntArray(MAX_FINGERS)
    private val gxs = FloatArray(MAX_FINGERS)
    private val gys = FloatArray(MAX_FINGERS)

    /**
     * Fold one touch batch into [out]. On a lift the leaving finger neither
     * drives analog nor becomes ghost-finger work; a cancel also clears all
     * held state and the output.
     */
    fun route(action: Int, actionIndex: Int, ids: IntArray, xs: FloatArray, ys: FloatArray, n: Int,
              ctrls: List<PadControl>, scale: Float, out: PadOutput) {
        val down = action == ACTION_DOWN || action == ACTION_POINTER_DOWN
        val lifted = action == ACTION_UP || action == ACTION_POINTER_UP
        val cancel = action == ACTION_CANCEL
        // An action index past the batch yields no pointer (-1) and no position.
        if (down) {
            val pid = if (actionIndex < n) ids[actionIndex] else -1
            val px = if (actionIndex < n) xs[actionIndex] else 0f
            val py = if (actionIndex < n) ys[actionIndex] else 0f
            // Hidden controls count as a miss, so that finger becomes a ghost pointer.
            val idx = PadHit.at(ctrls, px, py, scale).let { if (it >= 0 && ctrls[it].hidden) -1 else it }
            // Misses are stored as -1 too, so the finger stays a ghost even if it later slides
            // onto a control.
            held[pid] = idx
            if (idx >= 0) {
                pressed.add(idx)
                if (ctrls[idx].isMenu) {
                    menuPointer = pid; menuDragged = false
                    menuX0 = px; menuY0 = py
                    // Offset from finger to control centre, kept during the drag so the control
                    // does not jump to the finger.
                    menuOffX = ctrls[idx].cx * scale - px; menuOffY = ctrls[idx].cy * scale - py
                } else if (ctrls[idx].isStick) {    // relative grab, no centre jump
                    val c = ctrls[idx]
                    val rx = c.hw * scale; val ry = c.hh * scale
                    // The grab origin is clamped into the stick's box, so a grab outside it starts
                    // with some travel.
                    stickOx[pid] = px.coerceIn(c.cx * scale - rx, c.cx * scale + rx)
                    stickOy[pid] = py.coerceIn(c.cy * scale - ry, c.cy * scale + ry)
                }
            }
        } else if (lifted) {
            val pid = if (actionIndex < n) ids[actionIndex] else -1
            val idx = held.remove(pid) ?: -1
            stickOx.remove(pid); stickOy.remove(pid)
            // Another finger may still hold the same control.
            if (idx >= 0 && idx !in held.values) pressed.remove(idx)
            if (pid == menuPointer) {
                // A tap needs no drag. The size check covers a control list that shrank between
                // down and up.
                if (idx >= 0 && idx < ctrls.size && ctrls[idx].isMenu && !menuDragged) menuTapped = true
                menuPointer = -1
            }
        } else if (cancel) {
            release()
            out.buttons = 0; out.lx = 0; out.ly = 0; out.rx = 0; out.ry = 0
            out.ids = PadOutput.EMPTY_IDS; out.xs = PadOutput.EMPTY_F; out.ys = PadOutput.EMPTY_F
            return
        }

        // Recompute the live pad from every held pointer, minus the one that lifted.
        knob[0] = 0f; knob[1] = 0f; knob[2] = 0f; knob[3] = 0f
        var bits = 0L; var dpad = 0L
        var lxi = 0; var lyi = 0; var rxi = 0; var ryi = 0
        var g = 0
        for (i in 0 until n) {
            // The lifting finger is still in this batch but must not count.
            if (lifted && i == actionIndex) continue
            val pid = ids[i]; val px = xs[i]; val py = ys[i]
            val idx = held[pid] ?: -1
            // Fingers beyond MAX_FINGERS are silently dropped from the ghost list.
            if (idx < 0 || idx >= ctrls.size) { if (g < MAX_FINGERS) { gids[g] = pid; gxs[g] = px; gys[g] = py; g++ }; continue }
            val c = ctrls[idx]
            if (c.isMenu) continue
            // Both axes are normalised by the half-width.
            val r = c.hw * scale
            val dx = (px - c.cx * scale) / r
            val dy = (py - c.cy * scale) / r
            val m = sqrt(dx * dx + dy * dy)
            when {
                c.kind == "button" -> bits = bits or c.btn
                // Within a quarter of the radius from centre no direction is sent.
                c.isDpad -> if (m > 0.25f) {
                    // octant of the drag angle selects the direction bits.
                    val d = DPAD_DIRS[((atan2(dy, dx) / (Math.PI / 4)).roundToInt()) and 7]
                    bits = bits or d; dpad = dpad or d
                }
                else -> {                   // stick: relative travel, scaled by max radius
                    val isR = c.name == "stick_r"
                    // Falls back to the centre when no grab origin was recorded.
                    val ox = stickOx[pid] ?: (c.cx * scale)
                    val oy = stickOy[pid] ?: (c.cy * scale)
                    val tdx = (px - ox) / r; val tdy = (py - oy) / r
                    val tm = sqrt(tdx * tdx + tdy * tdy)
                    val (kx, ky) = if (tm > STICK_DEAD) {
                        // Travel past the dead zone is rescaled to 0..1. For example, tm=0.525
                        // gives t=0.5, and tm≥1 gives 1.
                        val t = min((tm - STICK_DEAD) / (1f - STICK_DEAD), 1f)
                        // Right stick only: a softer curve near the centre, with t=0.5 giving
                        // 0.425 and t=1 still giving 1.
                        val tt = if (isR) t * (0.7f + 0.3f * t) else t
                        (tdx / tm * tt).coerceIn(-1f, 1f) to (tdy / tm * tt).coerceIn(-1f, 1f)
                    } else 0f to 0f
                    val o = if (isR) 2 else 0
                    knob[o] = kx; knob[o + 1] = ky
                    // toInt truncates toward zero, so a full deflection gives ±32767 (STICK_MAX).
                    val sx = (kx * STICK_MAX).toInt()
                    // Screen y grows downwards, so both sticks report Y negated.
                    val sy = (-ky * STICK_MAX).toInt()
                    // With two fingers on one stick, the last in the batch wins.
                    if (isR) { rxi = sx; ryi = sy } else { lxi = sx; lyi = sy }
                }
            }
        }
        buttons = bits; dpadDir = dpad
        knobs[0] = knob[0]; knobs[1] = knob[1]; knobs[2] = knob[2]; knobs[3] = knob[3]
        out.buttons = bits; out.lx = lxi; out.ly = lyi; out.rx = rxi; out.ry = ryi
        if (g == 0) {
            out.ids = PadOutput.EMPTY_IDS; out.xs = PadOutput.EMPTY_F; out.ys = PadOutput.EMPTY_F
        } else {
            // Reallocates only when the ghost count changes; otherwise the same arrays are
            // overwritten on every move.
            if (out.ids.size != g) { out.ids = IntArray(g); out.xs = FloatArray(g); out.ys = FloatArray(g) }
            System.arraycopy(gids, 0, out.ids, 0, g); System.arraycopy(gxs, 0, out.xs, 0, g); System.arraycopy(gys, 0, out.ys, 0, g)
        }
    }

    /** Whether a drag has started for the held menu pointer. */
    fun menuMoved(x: Float, y: Float, scale: Float): Boolean {
        if (menuPointer < 0) return false
        val ddx = x - menuX0; val ddy = y - menuY0
        // The slop scales with scale. Once a drag starts it stays a drag until the next menu
        // press.
        if (!menuDragged && sqrt(ddx * ddx + ddy * ddy) < scale * DRAG_SLOP) return false
        menuDragged = true
        return true
    }

    /** Drag target `(x, y)` fractions for the held [ctl], clamped (call after [menuMoved]). */
    fun menuPosition(x: Float, y: Float, ctl: PadControl, extent: Float, scale: Float): Pair<Float, Float> {
        val fx = dragPos(x + menuOffX, ctl.hw * scale, extent)
        // The y axis is measured against scale rather than extent, so fy is a fraction of scale.
        val fy = dragPos(y + menuOffY, ctl.hh * scale, scale)
        return fx / extent to fy / scale
    }

    fun dragPos(p: Float, half: Float, extent: Float): Float = padDragPos(p, half, extent)

    /** Drop all held/pressed state; also used on cancel. */
    fun release() {
        held.clear(); pressed.clear(); stickOx.clear(); stickOy.clear()
        menuPointer = -1; menuDragged = false; dpadDir = 0; buttons = 0
        knobs[0] = 0f; knobs[1] = 0f; knobs[2] = 0f; knobs[3] = 0f
    }

    companion object {
        // Digital dpad directions per octant of the drag angle, from 0 rad turning
        // clockwise on screen (y down): right, down-right, down, down-left, left,
        // up-left, up, up-right.
        private val DPAD_DIRS = longArrayOf(16384L, 49152L, 32768L, 36864L, 4096L, 12288L, 8192L, 24576L)
        val DPAD_BITS: Map<String, Long> = mapOf("right" to 16384L, "down" to 32768L, "left" to 4096L, "up" to 8192L)
        const val STICK_DEAD = 0.05f
        const val STICK_MAX = 32767
        private const val MAX_FINGERS = 16
        const val DRAG_SLOP = 0.02f
        /**
         * Same values as Android MotionEvent's masked actions. MOVE only reaches the recompute
         * below.
         */
        const val ACTION_DOWN = 0; const val ACTION_UP = 1; const val ACTION_MOVE = 2
        const val ACTION_CANCEL = 3; const val ACTION_POINTER_DOWN = 5; const val ACTION_POINTER_UP = 6
    }
}
