package com.nx.android.game.input

/** Output buffers reused every move frame, so a drag allocates nothing. */
class PadOutput {
    var buttons = 0L
    var lx = 0; var ly = 0; var rx = 0; var ry = 0
    /**
     * ids, xs and ys always have the same length; route swaps or reallocates all three together.
     */
    var ids = EMPTY_IDS
    var xs = EMPTY_F
    var ys = EMPTY_F

    companion object {
        val EMPTY_IDS = IntArray(0)
        val EMPTY_F = FloatArray(0)
    }
}
