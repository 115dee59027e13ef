package com.nx.android.domain

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class UpdateVersionTest {
    @Test
    fun releasesOrderByNumbersThenStageThenStageNumber() {
        val ascending = listOf("0.3.9", "0.4.0-alpha03", "0.4.0-alpha10", "0.4.0-beta1", "0.4.0-rc1", "v0.4.0", "0.10.0")
        for ((older, newer) in ascending.zipWithNext()) {
            assertTrue("$newer > $older", UpdateVersion.isNewer(newer, older))
            assertFalse("$older > $newer", UpdateVersion.isNewer(older, newer))
        }
        // The legacy form reads as an alpha of its version.
        assertTrue(UpdateVersion.isNewer("2.18.0-alpha2", "2.18-android.5"))
        assertFalse(UpdateVersion.isNewer("2.18-android.7", "2.18.0-alpha1"))
        assertFalse(UpdateVersion.isNewer("0.4.0-alpha03", "0.4.0-alpha03"))
        // Unknown forms are never newer.
        assertFalse(UpdateVersion.isNewer("0.5.0-nightly1", "0.4.0"))
        assertFalse(UpdateVersion.isNewer("0.5.0", "dev"))
    }

    @Test
    fun theTagIsReadFromTheLatestReleaseAddress() {
        assertEquals("0.5.0-beta02", UpdateVersion.tagFromUrl("http://127.0.0.1:8080/o/r/releases/tag/v0.5.0-beta02/"))
        assertNull(UpdateVersion.tagFromUrl("http://127.0.0.1:8080/o/r/releases"))
    }
}
