package com.nx.android.data

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TarTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test
    fun aUstarPathSplitBetweenPrefixAndNameLandsWhole() {
        val header = ByteArray(512)
        fun put(at: Int, text: String) = text.toByteArray().copyInto(header, at)
        put(0, "libfoo.so.1"); put(100, "0000644"); put(124, "00000000005"); put(156, "0")
        put(257, "ustar"); put(263, "00"); put(345, "usr/lib/aarch64-linux-gnu")
        val archive = header + "hello".toByteArray() + ByteArray(507 + 1024)
        Tar.unpack(archive.inputStream(), tmp.root)
        assertEquals("hello", File(tmp.root, "usr/lib/aarch64-linux-gnu/libfoo.so.1").readText())
    }
}
