/*
 * Checks how a port's final phase is decided and kept: one PortState runs three ports in turn,
 * then a second instance built on the same prefs stands in for a restarted app and must see the
 * unfinished port as interrupted and all three in its history.
 */
package com.nx.android.appstate

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nx.android.data.AppLocale
import com.nx.android.data.PrefsStore
import com.nx.android.data.porting.BuildSessionRepository
import com.nx.android.data.porting.PrefsPortHistoryRepository
import com.nx.android.domain.porting.PortPhase
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class PortStateTest {
    private val ctx = ApplicationProvider.getApplicationContext<Context>()
    private val prefs = PrefsStore(ctx)
    /**
     * Each call builds a fresh state over the shared prefs, so a second call acts as the app
     * starting again.
     */
    private fun state() = PortState(prefs, AppLocale(ctx, prefs), BuildSessionRepository(ctx, prefs, PrefsPortHistoryRepository(prefs)))

    @Test
    fun aPortEndsDoneWithOutputFailedWithoutAndInterruptedWhenTheAppDiedMidway() {
        val port = state().apply { attach() }
        port.begin("/roms/alpha.nsp")
        port.onLine("""{"ev":"stage","k":2,"n":4,"name":"Writing the pack"}""")
        // The result line gives the port its output path, so finish yields DONE; the beta port
        // below, finished with no result, ends FAILED with an empty output.
        port.onLine("""{"ev":"result","data":"/files/ports/alpha-data"}""")
        port.finish()
        port.cancel() // a finished port stays finished
        assertEquals(PortPhase.DONE, port.phase)

        port.begin("/roms/beta.nsp")
        port.finish()
        assertEquals(PortPhase.FAILED, port.phase)

        port.begin("/roms/gamma.nsp")
        val restarted = state().apply { attach() }
        assertEquals(PortPhase.INTERRUPTED, restarted.phase)
        assertEquals(
            mapOf(
                "/roms/alpha.nsp" to (PortPhase.DONE to "/files/ports/alpha-data"),
                "/roms/beta.nsp" to (PortPhase.FAILED to ""),
                "/roms/gamma.nsp" to (PortPhase.INTERRUPTED to ""),
            ),
            restarted.history.associate { it.game to (it.phase to it.out) },
        )
    }
}
