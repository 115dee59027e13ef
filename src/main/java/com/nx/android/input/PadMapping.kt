/*
 * Turns a pad button into a short target name such as "a", "zl" or "up". defaultTarget uses two
 * flags, labels and printCoded, to pick one of four scan-code tables and one of four key-code
 * tables. A positive scan code found in its table wins; otherwise the key code is looked up, and
 * null means neither matched. The tables differ only in the four face buttons, and the d-pad
 * appears only in the key-code tables.
 */
package com.nx.android.input

/**
 * Maps physical pad buttons to target button names.
 */
object PadMapping {
    /**
     * Only these codes are keys in the scan tables, so any other scan code falls through to the
     * key-code lookup.
     */
    object Scan {
        const val SOUTH = 304      // BTN_SOUTH, the bottom button

        const val EAST = 305       // BTN_EAST, the right button

        const val WEST = 308       // BTN_WEST, the left button

        const val NORTH = 307      // BTN_NORTH, the top button

        const val L1 = 310

        const val R1 = 311

        const val L2 = 312

        const val R2 = 313

        const val SELECT = 314
        const val START = 315

        const val L3 = 317

        const val R3 = 318
    }

    object Face {
        const val BOTTOM = Scan.SOUTH

        const val RIGHT = Scan.EAST

        const val LEFT = Scan.WEST

        const val TOP = Scan.NORTH

        /**
         * Only the four face codes are listed, so shoulder, trigger and stick-click codes make
         * isFace false.
         */
        val CODES = intArrayOf(Scan.NORTH, Scan.WEST, Scan.EAST, Scan.SOUTH)
        fun isFace(scanCode: Int): Boolean = scanCode in CODES

        /**
         * Covers all twelve Scan codes, not just the face ones: WEST gives BUTTON_Y and NORTH
         * gives BUTTON_X, and any other code, including 0, gives 0.
         */
        fun keyCodeOf(scanCode: Int): Int = when (scanCode) {

            Scan.SOUTH -> Key.BUTTON_A

            Scan.EAST -> Key.BUTTON_B

            Scan.WEST -> Key.BUTTON_Y

            Scan.NORTH -> Key.BUTTON_X

            Scan.L1 -> Key.BUTTON_L1

            Scan.R1 -> Key.BUTTON_R1

            Scan.L2 -> Key.BUTTON_L2

            Scan.R2 -> Key.BUTTON_R2

            Scan.SELECT -> Key.BUTTON_SELECT

            Scan.START -> Key.BUTTON_START

            Scan.L3 -> Key.BUTTON_THUMBL

            Scan.R3 -> Key.BUTTON_THUMBR

            else -> 0
        }
    }

    /**
     * Values match Android's KeyEvent KEYCODE_* constants, so a KeyEvent's keyCode can be looked
     * up directly; START is 108 and SELECT is 109.
     */
    object Key {
        const val BUTTON_A = 96

        const val BUTTON_B = 97

        const val BUTTON_X = 99

        const val BUTTON_Y = 100

        const val BUTTON_L1 = 102

        const val BUTTON_R1 = 103

        const val BUTTON_L2 = 104

        const val BUTTON_R2 = 105

        const val BUTTON_THUMBL = 106

        const val BUTTON_THUMBR = 107

        const val BUTTON_SELECT = 109
        const val BUTTON_START = 108
        const val DPAD_UP = 19

        const val DPAD_DOWN = 20

        const val DPAD_LEFT = 21
        const val DPAD_RIGHT = 22
    }

    /**
     * Shared by every scan table; no key here is also a face key, so the + in the SCAN_* tables
     * only joins the two maps.
     */
    private val TAIL = mapOf(
        Scan.L1 to "l",


        Scan.R1 to "r",


        Scan.L2 to "zl",


        Scan.R2 to "zr",


        Scan.L3 to "ls",


        Scan.R3 to "rs",


        Scan.SELECT to "minus",


        Scan.START to "plus",
    )


    /** Scan code -> target, by face position. */
    private val FACE_POSITIONAL_POSITION = mapOf(
        Scan.SOUTH to "b",


        Scan.EAST to "a",


        Scan.WEST to "y",


        Scan.NORTH to "x",
    )

    /** Scan code -> target, by printed label. */
    private val FACE_POSITIONAL_LABEL = mapOf(

        Scan.SOUTH to "a",

        Scan.EAST to "b",

        Scan.WEST to "x",

        Scan.NORTH to "y",
    )

    /** Scan code -> target, by position, coded pads. */
    private val FACE_CODED_POSITION = mapOf(

        Scan.SOUTH to "b",

        Scan.EAST to "a",

        Scan.WEST to "x",

        Scan.NORTH to "y",
    )

    /** Scan code -> target, by printed label, coded pads. */
    private val FACE_CODED_LABEL = mapOf(

        Scan.SOUTH to "a",

        Scan.EAST to "b",

        Scan.WEST to "y",

        Scan.NORTH to "x",
    )

    /** Scan code -> target, positional. */
    private val SCAN_POSITIONAL_POSITION = FACE_POSITIONAL_POSITION + TAIL


    /** Scan code -> target, printed labels. */
    private val SCAN_POSITIONAL_LABEL = FACE_POSITIONAL_LABEL + TAIL

    /** Scan code -> target, positional, coded pads. */
    private val SCAN_CODED_POSITION = FACE_CODED_POSITION + TAIL


    /** Scan code -> target, printed labels, coded pads. */
    private val SCAN_CODED_LABEL = FACE_CODED_LABEL + TAIL


    /**
     * Base key table: A gives "b", B gives "a", and X and Y keep their own letters; the other key
     * tables inherit its d-pad entries.
     */
    private val KEY_POSITIONAL_POSITION = mapOf(


        Key.BUTTON_A to "b",


        Key.BUTTON_B to "a",


        Key.BUTTON_X to "x",


        Key.BUTTON_Y to "y",
        Key.BUTTON_L1 to "l",

        Key.BUTTON_R1 to "r",
        Key.BUTTON_L2 to "zl",

        Key.BUTTON_R2 to "zr",
        Key.BUTTON_THUMBL to "ls",

        Key.BUTTON_THUMBR to "rs",
        Key.BUTTON_START to "plus",
        Key.BUTTON_SELECT to "minus",

        Key.DPAD_UP to "up",
        Key.DPAD_DOWN to "down",
        Key.DPAD_LEFT to "left",
        Key.DPAD_RIGHT to "right",


    )

    /** Key code -> target, by printed label. */
    private val KEY_POSITIONAL_LABEL = KEY_POSITIONAL_POSITION + mapOf(


        Key.BUTTON_A to "a",

        Key.BUTTON_B to "b",

        Key.BUTTON_X to "y",

        Key.BUTTON_Y to "x",
    )



    /**
     * Map + lets right-hand entries replace existing ones, so here only X and Y swap, while A
     * still gives "b".
     */
    private val KEY_CODED_POSITION = KEY_POSITIONAL_POSITION + mapOf(

        Key.BUTTON_X to "y",

        Key.BUTTON_Y to "x",
    )



    /**
     * Restores X to "x" and Y to "y" over the label table, so all four face keys keep their own
     * letters.
     */
    private val KEY_CODED_LABEL = KEY_POSITIONAL_LABEL + mapOf(


        Key.BUTTON_X to "x",

        Key.BUTTON_Y to "y",
    )

    /** The default target for a button, by [scanCode] then [keyCode]. */
    fun defaultTarget(
        scanCode: Int,
        keyCode: Int,
        labels: Boolean = false,
        printCoded: Boolean = false,
    ): String? {
        // A scan code of zero or less skips the scan tables; scanCode 0 with keyCode 19 returns
        // "up".
        if (scanCode > 0) {
            val fromScan = (when {

                // labels is tested first. For example, scanCode 308 with both flags true reads
                // SCAN_CODED_LABEL and returns "y".
                labels -> if (printCoded) SCAN_CODED_LABEL else SCAN_POSITIONAL_LABEL
                printCoded -> SCAN_CODED_POSITION
                else -> SCAN_POSITIONAL_POSITION

            })[scanCode]

            // An unknown scan code such as 999 falls through to the key table, which returns null
            // for a key code it lacks.
            if (fromScan != null) return fromScan
        }
        return (when {

            labels -> if (printCoded) KEY_CODED_LABEL else KEY_POSITIONAL_LABEL


            printCoded -> KEY_CODED_POSITION


            else -> KEY_POSITIONAL_POSITION
        })[keyCode]
    }

    /**
     * Same lookup as defaultTarget with the flags first; swapping scanCode and keyCode still
     * compiles, so positional callers must keep this order.
     */
    fun resolveButton(labels: Boolean, printCoded: Boolean, scanCode: Int, keyCode: Int): String? = defaultTarget(scanCode, keyCode, labels, printCoded)
}
