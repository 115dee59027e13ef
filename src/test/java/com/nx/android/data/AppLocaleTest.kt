package com.nx.android.data

import androidx.test.core.app.ApplicationProvider
import com.nx.android.NxApp
import com.nx.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppLocaleTest {
    @Test
    fun injectedLocaleFollowsThePickedLanguageAndKeepsTheChoice() {
        // NxApp comes from the manifest; Hilt's component injects its AppLocale.
        val app = ApplicationProvider.getApplicationContext<NxApp>()
        val locale = app.locale
        locale.pick(AppLocale.Mode.EN)
        assertEquals("Cancel", locale.str(R.string.common_cancel))
        assertEquals("Firmware imported from fw.zip (3 files).", locale.str(R.string.fw_imported, "fw.zip", 3))
        locale.pick(AppLocale.Mode.ZH)
        assertEquals("取消", locale.str(R.string.common_cancel))
        assertEquals(AppLocale.Mode.ZH, AppLocale(app, PrefsStore(app)).mode)
    }
}
