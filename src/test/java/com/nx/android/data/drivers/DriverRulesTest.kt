package com.nx.android.data.drivers

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class DriverRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    private fun zip(vararg entries: Pair<String, String>): File = File(ctx.cacheDir, "d.zip").also { f ->
        val bytes = ByteArrayOutputStream()
        ZipOutputStream(bytes).use { z -> entries.forEach { (name, text) -> z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()) } }
        f.writeBytes(bytes.toByteArray())
    }

    private fun refusal(result: Result<*>) = (result.exceptionOrNull() as Drivers.Refused).refusal

    @Test
    fun metaNeedsANameAndABareLibraryName() {
        val meta = Drivers.parseMeta("""{"name":" Gen 8 ","libraryName":"libgpu.so","driverVersion":"25.1","vendor":"Mesa"}""")
        assertEquals(DriverMeta("Gen 8", "25.1", "Mesa", "libgpu.so"), meta)
        assertNull(Drivers.parseMeta("""{"libraryName":"libgpu.so"}"""))
        assertNull(Drivers.parseMeta("""{"name":"x","libraryName":"../libgpu.so"}"""))
        assertNull(Drivers.parseMeta("""{"name":"x","libraryName":".."}"""))
        assertNull(Drivers.parseMeta("not json"))
    }

    @Test
    fun anArchiveIsFlattenedAndRefusedWithoutMetaOrLibrary() {
        val meta = """{"name":"Gen 8","libraryName":"libgpu.so"}"""
        val driver = Drivers.install(ctx, zip("pack/meta.json" to meta, "pack/libgpu.so" to "elf")).getOrThrow()
        assertEquals("Gen_8", driver.id)
        assertTrue(File(Drivers.root(ctx), "Gen_8/libgpu.so").isFile)
        assertEquals(Drivers.Refusal.NO_LIBRARY, refusal(Drivers.install(ctx, zip("meta.json" to meta))))
        assertEquals(Drivers.Refusal.NO_DRIVER, refusal(Drivers.install(ctx, zip("libgpu.so" to "elf"))))
        assertEquals(Drivers.Refusal.NOT_A_DRIVER, refusal(Drivers.install(ctx, File(ctx.cacheDir, "notes.txt").apply { writeText("x") })))
        assertEquals(listOf("Gen 8"), Drivers.list(ctx).map { it.name })
    }

    @Test
    fun theShippedDriverIsInstalledOnceAndNeverRemoved() {
        assertTrue(Drivers.ensureShipped(ctx))
        val shipped = Drivers.list(ctx).single()
        assertTrue(shipped.shipped)
        assertEquals(Drivers.SHIPPED_NAME, shipped.name)
        assertTrue(Drivers.ensureShipped(ctx))
        assertFalse(Drivers.remove(ctx, shipped.id))
        assertEquals(1, Drivers.list(ctx).size)
    }
}
