package com.nx.android

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.os.Environment
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.view.WindowManagerGlobal
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import org.robolectric.shadows.ShadowToast

/**
 * The start, not a test: opens the app the way the launcher does, in Robolectric, lets it settle,
 * prints the texts on screen and writes a PNG of the windows. It asserts nothing, and its name
 * keeps it out of `mvn -B test`. Run it with
 *
 *     mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 *
 * Hook: `-Dstart.with=a.B,c.D` runs each named class (a Runnable with a no-argument constructor,
 * from the test class path) before the app starts, e.g. to bring up a stand-in server.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-xhdpi")
class StartApp {
    @Test
    fun start() {
        System.getProperty("start.with").orEmpty().split(',').map { it.trim() }.filter { it.isNotEmpty() }.forEach {
            println("start: running $it")
            (Class.forName(it).getDeclaredConstructor().newInstance() as Runnable).run()
        }

        // A device has its shared storage in place, and its data partition reports the free
        // space this machine has.
        Environment.getExternalStorageDirectory().mkdirs()
        val disk = File(System.getProperty("java.io.tmpdir")!!)
        val blocks = { bytes: Long -> (bytes / 4096).coerceAtMost(Int.MAX_VALUE.toLong()).toInt() }
        ShadowStatFs.registerStats(Environment.getDataDirectory(), blocks(disk.totalSpace), blocks(disk.freeSpace), blocks(disk.usableSpace))

        // The launcher's intent, resolved from the manifest like a tap on the app icon.
        val ctx: Context = ApplicationProvider.getApplicationContext()
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(ctx.packageName)
        val info = ctx.packageManager.queryIntentActivities(launch, 0).first().activityInfo
        launch.setClassName(info.packageName, info.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(info.name) as Class<Activity>
        println("start: ${ctx.javaClass.simpleName} launches ${info.name}")
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()

        // Lets the main thread, the app's own threads and its delayed work run for a while.
        repeat(12) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250))
            Thread.sleep(100)
        }

        val roots = rootViews(activity)
        println("start: texts on screen")
        roots.forEach { root -> composeRoots(root).forEach { printTexts(it.semanticsOwner.unmergedRootSemanticsNode, "  ") } }
        ShadowToast.getTextOfLatestToast()?.let { println("start: last toast: $it") }

        // In the build directory, beside the test classes.
        val classes = runCatching { File(javaClass.classLoader!!.getResource("robolectric.properties").toURI()).parentFile }.getOrNull()
        val png = File(classes?.parentFile ?: File("target"), "start/screen.png")
        runCatching { writePng(roots, png) }
            .onSuccess { println("start: window picture: $png") }
            .onFailure { println("start: no window picture here: $it") }
    }

    /** The activity's window first, then dialogs and popups over it. */
    private fun rootViews(activity: Activity): List<View> {
        val decor = activity.window.decorView
        val wm = WindowManagerGlobal.getInstance()
        val others = wm.viewRootNames.mapNotNull { wm.getRootView(it) }.filter { it !== decor && it.isShown }
        return listOf(decor) + others
    }

    private fun composeRoots(v: View): List<ViewRootForTest> = when {
        v is ViewRootForTest -> listOf(v)
        v is ViewGroup -> (0 until v.childCount).flatMap { composeRoots(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun printTexts(node: SemanticsNode, indent: String) {
        val c = node.config
        val texts = c.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            listOfNotNull(c.getOrNull(SemanticsProperties.EditableText)?.text) +
            c.getOrNull(SemanticsProperties.ContentDescription).orEmpty().map { "[$it]" }
        texts.filter { it.isNotBlank() }.forEach { println(indent + it) }
        node.children.forEach { printTexts(it, indent) }
    }

    private fun writePng(roots: List<View>, file: File) {
        val decor = roots.first()
        val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        decor.draw(canvas)
        roots.drop(1).forEach { v ->
            // Dialogs sit centred over a dimmed window, as on a device.
            canvas.drawColor(Color.argb(150, 0, 0, 0))
            canvas.save()
            canvas.translate((decor.width - v.width) / 2f, (decor.height - v.height) / 2f)
            v.draw(canvas)
            canvas.restore()
        }
        file.parentFile!!.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
