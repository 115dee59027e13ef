package com.nx.android.domain

import com.nx.android.data.library.PortablePackFiles
import java.io.File
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class PortablePackTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun validationNamesTheFirstThingMissing() {
        val dir = tmp.newFolder("pack")
        assertEquals("not_a_folder", PortablePack.validate(File(dir, "none")).failure)
        assertEquals("no_manifest", PortablePack.validate(dir).failure)
        File(dir, PortablePack.MANIFEST).writeText("""{"title_id":"0100ABCD0001","name":"Alpha"}""")
        assertEquals("bad_title_id", PortablePack.validate(dir).failure)
        File(dir, PortablePack.MANIFEST).writeText("""{"title_id":"0100abcd00010000","name":"Alpha"}""")
        assertEquals("no_romfs", PortablePack.validate(dir).failure)
        File(dir, "RomFS").mkdir()
        assertEquals(PortablePack.Validation(true, titleId = "0100ABCD00010000", name = "Alpha"), PortablePack.validate(dir))
    }

    @Test
    fun anExportedPackCarriesItsRomfsLeavesSavesBehindAndValidates() {
        val pack = tmp.newFolder("ports", "alpha-data")
        val romfs = tmp.newFolder("work", "0100ABCD00010000_build", "romfs")
        File(romfs, "data.arc").writeText("romfs")
        File(pack, "host").mkdir()
        File(pack, "host/libdmplay.so").writeText("so")
        File(pack, "saves").mkdir()
        File(pack, "saves/slot0.bin").writeText("save")
        File(pack, PortablePack.MANIFEST).writeText(
            JSONObject().put("title_id", "0100ABCD00010000").put("name", "Alpha").put("romfs_at", romfs.path).toString())
        File(pack, PortablePack.ENV).writeText("# env\nDM_ROMFS=${romfs.path}\nDM_LANG=en\nDM_HOST=${pack.path}/host/libdmplay.so\n")
        val out = tmp.newFolder("export")

        val result = PortablePackFiles.export(pack, romfs.path, out, "Alpha: Quest?")
        assertTrue(result.failure, result.ok)
        val dst = File(result.folder)
        assertEquals("Alpha_ Quest", dst.name)
        assertTrue(PortablePack.validate(dst).ok)
        assertEquals("romfs", File(dst, "RomFS/data.arc").readText())
        assertFalse(File(dst, "saves").exists())
        assertFalse(PortablePack.readManifest(dst)!!.has("romfs_at"))
        assertEquals("# env\nDM_LANG=en\nDM_HOST=${dst.absolutePath}/host/libdmplay.so\n", File(dst, PortablePack.ENV).readText())
        assertEquals("exists", PortablePackFiles.export(pack, romfs.path, out, "Alpha: Quest?").failure)

        // a pack that holds its own RomFS exports it once, still without its saves
        File(pack, "RomFS").mkdir()
        File(pack, "RomFS/data.arc").writeText("own")
        val own = File(PortablePackFiles.export(pack, "", out, "Alpha Own").folder)
        assertEquals("own", File(own, "RomFS/data.arc").readText())
        assertFalse(File(own, "saves").exists())
    }
}
