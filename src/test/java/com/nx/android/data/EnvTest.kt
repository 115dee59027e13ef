package com.nx.android.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nx.android.core.storage.AppPaths
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The guest environment from the app's assets (the stand-in of stubs/guest). */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class EnvTest {
    @Test
    fun unpackThenTheCheckPasses() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val env = Env(ctx, AppPaths(ctx))
        val steps = mutableListOf<String>()
        env.unpack { steps += it }
        assertEquals(listOf("the Linux environment", "the tool", "the build tools", "the .NET runtime", "the interpreter paths", "the check"), steps)
        assertTrue(env.ready)
        assertTrue(env.lastCheck, env.lastCheck.startsWith("guest ok "))
    }

    @Test
    fun aFailedCheckKeepsTheInstalledLinuxEnvironment() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val env = Env(ctx, AppPaths(ctx))
        env.unpack { }
        // a broken module in the tools makes the live check fail
        File(env.tool, "pylibs").mkdirs()
        File(env.tool, "pylibs/capstone.py").writeText("raise ImportError('broken')\n")
        assertThrows(IOException::class.java) { env.unpack { } }
        assertTrue(env.python.exists())
    }
}
