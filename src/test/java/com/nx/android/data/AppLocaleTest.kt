package com.nx.android.data

import android.app.Application
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.nx.android.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AppLocaleTest {
    @Test
    fun stringsFollowThePickedLanguageAndTheChoiceIsKept() {
        val ctx = ApplicationProvider.getApplicationContext<Context>()
        val locale = AppLocale(ctx, PrefsStore(ctx))
        locale.pick(AppLocale.Mode.EN)
        assertEquals("Cancel", locale.str(R.string.common_cancel))
        assertEquals("Firmware imported from fw.zip (3 files).", locale.str(R.string.fw_imported, "fw.zip", 3))
        locale.pick(AppLocale.Mode.ZH)
        assertEquals("取消", locale.str(R.string.common_cancel))
        assertEquals(AppLocale.Mode.ZH, AppLocale(ctx, PrefsStore(ctx)).mode)
    }
}
