package com.nx.android.app

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import com.nx.android.MainActivity
import com.nx.android.R
import com.nx.android.domain.Ported

/**
 * Per-game home-screen shortcuts. A shortcut launches the app straight into that game.
 */
object GameShortcuts {

    /** Extra carrying the title id on the launch Intent. */
    const val EXTRA_TITLE_ID = "shortcut_title_id"

    /** Set on the launch Intent a shortcut fires. */
    const val ACTION = "com.nx.android.action.LAUNCH_GAME"

    /**
     * Lowercasing makes every casing of one title id map to one shortcut, so request and disable
     * always address the same entry: "0100ABC" becomes "game-0100abc".
     */
    fun id(titleId: String) = "game-${titleId.lowercase()}"

    /** Hands the request to the launcher to ask the user to confirm. Returns false when the launcher can't do it. */
    fun request(activity: Activity, ported: Ported, name: String): Boolean {
        // Returns before any bitmap is decoded when the launcher can't pin.
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(activity)) return false

        // A blank name falls back to the title id, so the label is never empty.
        val label = name.ifBlank { ported.titleId }
        // A missing icon file, a failed decode (null) or a thrown exception all fall through to
        // the launcher icon.
        val icon = ported.icon?.absolutePath
            ?.let { runCatching { BitmapFactory.decodeFile(it) }.getOrNull() }
            ?.let { IconCompat.createWithBitmap(it) }
            ?: IconCompat.createWithResource(activity, R.mipmap.ic_launcher)

        // Explicit component, carrying the title id for the launch.
        val intent = Intent(activity, MainActivity::class.java)
            .setAction(ACTION)
            .putExtra(EXTRA_TITLE_ID, ported.titleId)
        val shortcut = ShortcutInfoCompat.Builder(activity, id(ported.titleId))
            .setShortLabel(label)
            .setLongLabel(label)
            .setIcon(icon)
            .setIntent(intent)
            .build()

        // The null callback means the app gets no notice when the user confirms; true only means
        // the request was handed over.
        return ShortcutManagerCompat.requestPinShortcut(activity, shortcut, null)
    }

    /**
     * Greys a game's shortcut out instead of deleting it, so the home screen says why it stopped
     * working. Best effort: any failure is ignored.
     */
    fun disable(context: Context, titleId: String, message: String) {
        runCatching { ShortcutManagerCompat.disableShortcuts(context, listOf(id(titleId)), message) }
    }
}
