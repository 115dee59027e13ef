/*
 * Checks that loadNextChunk, given a reader that returns null for the chunk, leaves the already
 * loaded log text exactly as it was.
 */
package com.nx.android.feature.logs

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test

class LogOverlayLoaderTest {
    @Test
    fun aChunkThatReadsNothingAddsNothing() = runBlocking {
        val content = mutableStateOf("line 1\n")
        loadNextChunk({ _, _ -> null }, 7, 100, mutableStateOf(true), content)
        assertEquals("line 1\n", content.value)
    }
}
