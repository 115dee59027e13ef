/*
 * Checks how UpdateState handles an unreachable server and how UpdateFeed.notes pulls release
 * notes out of a feed, under Robolectric. The first test starts real checks whose phase changes
 * off the test thread and polls them with settled(). The second test passes a hand-written feed
 * string straight to UpdateFeed.notes.
 */
package com.nx.android.feature.updates

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nx.android.appstate.UpdateState
import com.nx.android.data.PrefsStore
import com.nx.android.domain.UpdateFeed
import com.nx.android.domain.UpdatePhase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpdateRulesTest {
    private val ctx: Context = ApplicationProvider.getApplicationContext()

    /**
     * Returns the phase once it leaves CHECKING, or whatever the phase is after 20 s; a timeout
     * does not fail the test by itself.
     */
    private fun settled(state: UpdateState): UpdatePhase {
        val end = System.currentTimeMillis() + 20_000
        while (state.phase == UpdatePhase.CHECKING && System.currentTimeMillis() < end) Thread.sleep(20)
        return state.phase
    }

    @Test
    fun anUnreachableServerFailsOnlyTheCheckTheUserAskedFor() {
        // nothing listens on port 1 of this machine
        PrefsStore(ctx).put(PrefsStore.SERVER_BASE, "http://127.0.0.1:1")
        val quiet = UpdateState(ctx).apply { checkQuietly() }
        // a refused connection answers at once
        Thread.sleep(1_000)
        assertEquals(UpdatePhase.IDLE, settled(quiet))
        val asked = UpdateState(ctx).apply { checkNow() }
        // The short sleep lets checkNow move into its check before settled starts polling, so
        // settled does not read the phase from before the check began.
        Thread.sleep(50)
        assertEquals(UpdatePhase.FAILED, settled(asked))
    }

    @Test
    fun releaseNotesAreDecodedOnceAndMatchedWithOrWithoutTheV() {
        val feed = """<feed><entry><link href="/o/r/releases/tag/v1.2.0"/><content type="html">&lt;p&gt;a &amp;lt;b&amp;gt;&lt;/p&gt;</content></entry>""" +
            """<entry><link href="/o/r/releases/tag/1.1.0"/><content><![CDATA[<b>old</b>]]></content></entry></feed>"""
        // The content is escaped once, so decoding it a single time turns &lt;p&gt; into <p> and
        // leaves &amp;lt; as &lt;.
        assertEquals("<p>a &lt;b&gt;</p>", UpdateFeed.notes(feed, "1.2.0"))
        // This tag has no v and its notes sit in CDATA, which comes back unchanged; the lookup
        // with v1.1.0 still matches it.
        assertEquals("<b>old</b>", UpdateFeed.notes(feed, "v1.1.0"))
        // When no entry carries the version, the result is null.
        assertNull(UpdateFeed.notes(feed, "1.0.0"))
    }
}
