package com.nx.android.game.input

import android.content.Context
import com.nx.android.R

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
