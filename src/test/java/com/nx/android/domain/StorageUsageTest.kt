package com.nx.android.domain

import com.nx.android.domain.StorageUsage.Part
import com.nx.android.domain.StorageUsage.Role
import com.nx.android.domain.StorageUsage.State
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class StorageUsageTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun aScanIsSavedAndReusedUntilTheTreeChanges() = runBlocking {
        val pack = tmp.newFolder("alpha-data")
        File(pack, "icon.png").writeBytes(ByteArray(10))
        File(pack, "host").mkdir()
        File(pack, "host/libdmplay.so").writeBytes(ByteArray(5))
        val item = StorageUsage.Item("0100ABCD00010000", "Alpha", parts = listOf(
            Part(Role.PACK, pack.path),
            Part(Role.OUTSIDE, "/storage/ABCD-1234/alpha", state = State.UNKNOWN),
        ))
        val target = File(tmp.root, "usage.json")
        var measured = 0
        val measure: suspend (File, StorageUsage.Acc) -> State = { dir, acc -> measured++; StorageUsage.measure(dir, acc) }

        val first = StorageUsage.scanAndSave(StorageUsage.Snapshot(listOf(item)), target, measureItem = measure)
        val row = first.items.single()
        assertEquals(15L, row.bytes)
        assertEquals(2, row.files)
        assertFalse(row.partial)
        assertTrue(row.outside)

        val stored = StorageUsage.read(target)!!
        assertEquals(first.items, stored.items)
        assertSame(stored, StorageUsage.scanAndSave(stored, target, measureItem = measure))
        assertEquals(1, measured)

        File(pack, "env.txt").writeBytes(ByteArray(7))
        assertEquals(22L, StorageUsage.scanAndSave(stored, target, measureItem = measure).items.single().bytes)
        assertEquals(2, measured)

        // a scan started from one that was cancelled finishes as a whole scan
        assertFalse(StorageUsage.scanAndSave(stored.copy(interrupted = true), target, measureItem = measure).interrupted)
    }
}
