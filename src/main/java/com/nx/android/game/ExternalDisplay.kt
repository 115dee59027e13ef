/*
 * Puts the game on a second screen. update() picks the first presentation display, wraps a
 * SurfaceView in a Presentation there and forwards that view's surface through Listener. Display
 * add, remove and change events all rerun update(), so a different first display replaces the old
 * Presentation and having none tears it down. presentation and displayId are set together in
 * update() and cleared together in dismiss().
 */
package com.nx.android.game

import android.app.Activity
import android.app.Presentation
import android.content.Context
import android.hardware.display.DisplayManager
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.WindowInsets
import android.view.WindowInsetsController
import androidx.core.view.WindowCompat

/**
 * Second-screen support via AOSP [Presentation]. Only the first
 * presentation-capable display is used. Whenever that display vanishes or
 * changes, the Presentation is torn down; surfaceLost is reported once per
 * live surface so the caller can detach it. start() and stop() are
 * idempotent, so the DisplayListener is registered at most once.
 */
class ExternalDisplay(
    private val activity: Activity,
    private val listener: Listener,
) : DisplayManager.DisplayListener {
    interface Listener {
        fun surfaceChanged(surface: Surface, width: Int, height: Int)
        fun surfaceLost()
    }

    /**
     * Null when the service is missing; then available() is false and start() returns without
     * setting active.
     */
    private val displays = activity.getSystemService(Context.DISPLAY_SERVICE) as? DisplayManager
    private var active = false
    private var presentation: Presentation? = null
    /**
     * -1 means no display is in use; update() compares against it to skip rebuilding for the same
     * display.
     */
    private var displayId = -1
    /**
     * True from the first surfaceChanged until the loss is reported, so surfaceLost is sent at
     * most once per surface.
     */
    private var surfaceLive = false

    fun available(): Boolean =
        displays?.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION)?.isNotEmpty() == true

    fun start() {
        if (active) return
        val d = displays ?: return
        active = true
        d.registerDisplayListener(this, Handler(Looper.getMainLooper()))
        update()
    }

    fun stop() {
        if (!active) return
        active = false
        displays?.unregisterDisplayListener(this)
        dismiss()
    }

    /**
     * The fields are cleared before surfaceLost and Presentation.dismiss run, so a
     * surfaceDestroyed fired by the dismiss fails the presentation == pres check and cannot report
     * the loss again.
     */
    private fun dismiss() {
        val current = presentation
        presentation = null
        displayId = -1
        if (surfaceLive) {
            surfaceLive = false
            listener.surfaceLost()
        }
        current?.dismiss()
    }

    private fun update() {
        if (!active) return
        val d = displays ?: return
        val target = d.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
        if (target == null) {
            dismiss()
            return
        }
        // Same display and a live Presentation: nothing to rebuild, e.g. onDisplayChanged with
        // displayId still 5.
        if (presentation != null && target.displayId == displayId) return
        dismiss()
        val pres = Presentation(activity, target)
        val surfaceView = SurfaceView(pres.context)
        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {}
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                // The pres check drops callbacks from a Presentation that has since been replaced
                // or dismissed.
                if (presentation == pres && active) {
                    surfaceLive = true
                    listener.surfaceChanged(holder.surface, width, height)
                }
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                if (presentation == pres && surfaceLive) {
                    surfaceLive = false
                    listener.surfaceLost()
                }
            }
        })
        pres.setContentView(surfaceView)
        pres.window?.let { w ->
            WindowCompat.setDecorFitsSystemWindows(w, false)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Immersive: hide the presentation display's system bars too.
                w.insetsController?.hide(WindowInsets.Type.systemBars())
                w.insetsController?.systemBarsBehavior =
                    WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            }
        }
        // Assigned before show(), so every surface callback from this view passes the presentation
        // == pres check.
        presentation = pres
        displayId = target.displayId
        try {
            pres.show()
        } catch (_: RuntimeException) {
            // Display became invalid before show(): treat it as unavailable
            // rather than crash the game.
            dismiss()
        }
    }

    override fun onDisplayAdded(displayId: Int) = update()
    override fun onDisplayRemoved(displayId: Int) = update()
    override fun onDisplayChanged(displayId: Int) = update()
}
