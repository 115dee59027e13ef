/*
 * Declares the Kotlin side of a native bridge: every function here is an external JNI function
 * with no Kotlin body, and @JvmStatic makes each a static method of the Native class, so no
 * instance is needed to call it. Surfaces, key and motion input, menus, cheats, frame generation,
 * performance sampling and on-screen pad layout all cross this boundary. The three constants
 * decode the mask returned by frontCaps.
 */
package com.nx.android.game

import android.content.Context
import android.view.Surface

object Native {
    // Bit flags reported by frontCaps().
    const val FRONT_CAPS_PLAYER = 1
    /**
     * Each flag is a distinct bit (1, 2, 4), so several can be set in one mask at once.
     */
    const val FRONT_CAPS_PERF = 2
    const val FRONT_CAPS_EXTERNAL = 4

    @JvmStatic external fun setSurface(surface: Surface?)

    /**
     * titleId may be null, while pack, internal, env and ctx may not; the Boolean result is the
     * only status returned.
     */
    @JvmStatic external fun start(
        pack: String,
        internal: String,
        titleId: String?,
        dpi: Int,
        env: Array<String>,
        ctx: Context
    ): Boolean

    /**
     * Returns a mask of FRONT_CAPS_* bits; for example, 5 has FRONT_CAPS_PLAYER (1) and
     * FRONT_CAPS_EXTERNAL (4) set, and 5 and FRONT_CAPS_PERF gives 0.
     */
    @JvmStatic external fun frontCaps(): Int

    @JvmStatic external fun key(device: Int, source: Int, code: Int, action: Int, meta: Int, repeat: Int): Boolean
    /**
     * Takes the same arguments as key, plus scan placed between code and action, so the positional
     * order must match the native signature exactly.
     */
    @JvmStatic external fun keyScan(
        device: Int,
        source: Int,
        code: Int,
        scan: Int,
        action: Int,
        meta: Int,
        repeat: Int
    ): Boolean
    /**
     * Takes source before device, which is the reverse of key and keyScan, so callers must not
     * swap the first two arguments.
     */
    @JvmStatic external fun motion(
        source: Int,
        device: Int,
        action: Int,
        ids: IntArray,
        xs: FloatArray,
        ys: FloatArray,
        axis: FloatArray
    ): Boolean
    @JvmStatic external fun hold(on: Boolean)

    @JvmStatic external fun externalSurface(surface: Surface?)

    @JvmStatic external fun lifecycle(ev: Int)

    @JvmStatic external fun frameGenSet(on: Boolean, mult: Int, target: Int, flow: Int)

    @JvmStatic external fun cheatsOpen(dir: String): Int
    @JvmStatic external fun cheatsClose()
    @JvmStatic external fun cheatsList(): String
    @JvmStatic external fun cheatsSet(index: Int, on: Boolean): Int
    @JvmStatic external fun cheatsBuild(): String

    @JvmStatic external fun frameGenStatus(): String

    @JvmStatic external fun motionSet(on: Boolean, raw: Boolean)

    @JvmStatic external fun motionGet(): Int

    @JvmStatic external fun audioGet(): Int
    @JvmStatic external fun audioSet(id: Int)

    @JvmStatic external fun gpuTurboGet(): String
    @JvmStatic external fun gpuTurboSet(mode: String)

    @JvmStatic external fun textRequest(): String

    @JvmStatic external fun textResult(ok: Boolean, text: String)

    @JvmStatic external fun menuGet(what: Int): Int
    @JvmStatic external fun menuSet(what: Int, v: Double)
    @JvmStatic external fun menuEditOpen()
    @JvmStatic external fun menuExport()
    @JvmStatic external fun menuExportNote(): String
    @JvmStatic external fun menuImport(name: String): Boolean
    @JvmStatic external fun menuSaves(): String
    @JvmStatic external fun menuState(): String

    @JvmStatic external fun padDevices(count: Int)

    /**
     * Unlike motion, the ids, xs and ys arrays are nullable here, so a call may pass null for all
     * three.
     */
    @JvmStatic external fun padInput(
        buttons: Long,
        lx: Int,
        ly: Int,
        rx: Int,
        ry: Int,
        ids: IntArray?,
        xs: FloatArray?,
        ys: FloatArray?
    )

    /**
     * The result is nullable, so callers must handle a missing sample before reading any values.
     */
    @JvmStatic external fun perfSample(): LongArray?
    @JvmStatic external fun perfPinSet(fps: Int)
    @JvmStatic external fun perfPinGet(): Int

    @JvmStatic external fun perfGameMode(mode: Int)

    @JvmStatic external fun padReleaseAll()

    @JvmStatic external fun padLayoutSet(ctl: Int, x: Float, y: Float, size: Float)
    @JvmStatic external fun padLayoutReset()
    @JvmStatic external fun padLayoutSave()
    @JvmStatic external fun padLayout(): String

    @JvmStatic external fun padMapping(spec: String)

    @JvmStatic external fun padPrefs(shown: Boolean, opacity: Int)
}
