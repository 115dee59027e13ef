package com.nx.android.tmpi4

import androidx.test.core.app.ApplicationProvider
import com.nx.android.data.PrefsStore

class Returning : Runnable {
    override fun run() {
        val p = PrefsStore(ApplicationProvider.getApplicationContext())
        p.put("ob.completed", true)
    }
}
