package com.nx.android.tmpi8

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nx.android.core.storage.AppPaths
import com.nx.android.data.Env
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DebugI8Test {
    @Test
    fun dbg() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        println("I8 app=" + ctx.javaClass + " list tool=" + ctx.assets.list("tool")?.toList() + " porter=" + ctx.assets.list("tool/porter")?.toList())
        val f = File(ctx.filesDir, "tool")
        println("I8 before: " + f.walk().toList())
        try { Env(ctx, AppPaths(ctx)).unpack { println("I8 step $it; tool=" + File(ctx.filesDir, "tool").walk().take(8).toList()) } } catch (e: Exception) { println("I8 fail $e"); println("I8 after: " + f.walk().toList() + " isfile=" + File(f, "porter").isFile) }
    }
}
