package com.nx.android.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class CheatRepoTest {
    @get:Rule val tmp = TemporaryFolder()
    private val tid = "0100ABCD00010000"
    private val build = "0123456789ABCDEF"

    @Test
    fun anImportedZipIsFiledByTitleAndBuildWithoutResolutionPatches() {
        val zip = File(tmp.root, "cheats.zip")
        ZipOutputStream(zip.outputStream()).use { z ->
            fun put(name: String, text: String) { z.putNextEntry(ZipEntry(name)); z.write(text.toByteArray()); z.closeEntry() }
            put("titles/0100abcd00010000/cheats/0123456789abcdef.txt", "[Infinite HP]\n04000000 1\n[1080p docked]\n04000000 2\n")
            put("titles/0100abcd00010000/cheats/$build.credit", "Someone\n")
            put("titles/0100ABCD00020000/cheats/FEDCBA9876543210.txt", "[Native resolution]\n04000000 3\n")
            put("misc/FEDCBA9876543210.txt", "[Moon jump]\n04000000 4\n")
            put("titles/0100ABCD00030000/cheats/notes.txt", "[x]\n1\n")
        }
        val result = CheatRepo.importZip(zip, tmp.root)
        assertEquals(mapOf(tid to 1), result.games)
        assertEquals(listOf(1, 1, 1), listOf(result.files, result.skipped, result.unknown))
        val dir = CheatRepo.dir(tmp.root, tid)
        assertEquals(File(tmp.root, "cheats/$tid/$build.txt"), CheatRepo.file(dir, build.lowercase()))
        assertEquals("[Infinite HP]\n04000000 1\n", CheatRepo.file(dir, build).readText())
        assertEquals("Someone", CheatRepo.creditFile(dir, build).readText())
    }

    @Test
    fun theBuildIdComesFromTheFixupsCommentAndTitleIdsFromTheFolder() {
        val pack = tmp.newFolder("alpha-data")
        File(pack, "mods").mkdir()
        File(pack, "mods/main.fixups.tsv").writeText("# Alpha 1.0.0 BUILD_ID 0123456789abcdef00112233\n0x10\t0x20\n")
        assertEquals(build, CheatRepo.buildIdOf(pack))
        File(pack, "mods/main.fixups.tsv").writeText("# Alpha 1.0.0 BUILD_ID 0123\n")
        assertNull(CheatRepo.buildIdOf(pack))
        assertEquals(tid, CheatRepo.titleIdOf("x/0100abcd00010000/cheats/$build.txt"))
        assertEquals("/t/$tid/cheats/$build.txt", CheatRepo.mynxFilePath(listOf("/t/other.txt", "/t/$tid/cheats/$build.txt"), tid, build.lowercase()))
        assertEquals("/a%20b/%5Bc%5D%3F/d.txt", CheatRepo.encodePath("/a b/[c]?/d.txt"))
    }

    @Test
    fun aDownloadAsksTheConfiguredServerAndDropsResolutionSheets() {
        val sheets = """{"$build":{"[Infinite HP]":"[Infinite HP]\n04000000 1","[720p]":"[720p]\n04000000 2\n"},""" +
            """"attribution":{"a":"Someone\nelse","b":"Another"}}"""
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        val asked = mutableListOf<String>()
        server.createContext("/") { ex ->
            asked += ex.requestURI.path
            val ok = ex.requestURI.path == "/gh/HamletDuFromage/switch-cheats-db@master/cheats/$tid.json"
            val body = if (ok) sheets.toByteArray() else ByteArray(0)
            ex.sendResponseHeaders(if (ok) 200 else 404, if (ok) body.size.toLong() else -1)
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        val prefs = PrefsStore(ApplicationProvider.getApplicationContext<Context>())
        try {
            prefs.put(PrefsStore.SERVER_BASE, "http://127.0.0.1:${server.address.port}/")
            ServerBase.init(ApplicationProvider.getApplicationContext())
            val dir = CheatRepo.dir(tmp.root, tid)
            assertEquals("[Infinite HP]\n04000000 1\n", CheatRepo.download(tid, build, dir).getOrThrow().readText())
            assertEquals("switch-cheats-db · Someone · Another", CheatRepo.creditFile(dir, build).readText())
            assertEquals(listOf("/gh/HamletDuFromage/switch-cheats-db@master/cheats/$tid.json"), asked)
        } finally {
            prefs.put(PrefsStore.SERVER_BASE, null)
            server.stop(0)
        }
    }
}
