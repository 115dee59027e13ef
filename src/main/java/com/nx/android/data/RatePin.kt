/*
 * Holds a frame-rate pin; valid and indexOf test values against PINS.
 */
package com.nx.android.data

data class RatePin(val fps: Int) {
    companion object {
        /** The allowed pin values. */
        val PINS = intArrayOf(0, 60, 40, 30)

        fun valid(v: Int): Boolean = v in PINS

        /**
         * Gives -1 for a value not in PINS.
         */
        fun indexOf(v: Int): Int = PINS.indexOf(v)
    }
}
