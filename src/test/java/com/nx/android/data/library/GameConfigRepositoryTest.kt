package com.nx.android.data.library

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nx.android.data.PrefsStore
import com.nx.android.domain.GameConfig
import com.nx.android.domain.GameConfigJson
import com.nx.android.domain.GameEntry
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class GameConfigRepositoryTest {
    @Test
    fun configsFiledUnderASourceMoveToTheTitleIdUnlessTheTitleHasOne() {
        val prefs = PrefsStore(ApplicationProvider.getApplicationContext<Context>())
        prefs.putJson("lib.configs", JSONObject()
            // an entry that cannot be read is passed over; the ones after it still load
            .put("broken.nsp", "not a config")
            .put("alpha.nsp", GameConfigJson.encode(GameConfig(touch = true)))
            .put("beta.nsp", GameConfigJson.encode(GameConfig(experimental = true)))
            .put("0100ABCD00020000", GameConfigJson.encode(GameConfig(fps60 = true))))
        val alpha = GameEntry("0100ABCD00010000", null, null, "/roms/alpha.nsp")
        val beta = GameEntry("0100ABCD00020000", null, null, "/roms/beta.nsp")
        GameConfigRepositoryImpl(prefs).migrateLegacyConfigs(listOf(alpha, beta))

        // After a port, the config kept under the source path moves to the title the port found.
        GameConfigRepositoryImpl(prefs).apply {
            set(null, "/roms/gamma.nsp", GameConfig(aliasHeadroom = 512))
            migrateSourceConfig("/roms/gamma.nsp", "0100ABCD00030000")
        }

        val reread = GameConfigRepositoryImpl(prefs)
        assertEquals(GameConfig(touch = true), reread.forTitle(alpha.titleId))
        assertEquals(GameConfig(fps60 = true), reread.forTitle(beta.titleId))
        assertEquals(GameConfig(aliasHeadroom = 512), reread.forSource("/roms/gamma.nsp", "0100ABCD00030000"))
        val stored = prefs.json("lib.configs")
        assertFalse(stored.has("alpha.nsp") || stored.has("/roms/gamma.nsp"))
        assertTrue(stored.has("beta.nsp"))
        // A title without a config follows the global toggles.
        prefs.put("touch", true)
        assertEquals(GameConfig(touch = true), reread.forSource("/roms/delta.nsp", null))
    }
}
