/*
 * Sets up each app process at startup: ServerBase is initialised in every process, and PhantomFix
 * is attached only in the main process, using the injected locale.
 */
package com.nx.android

import android.app.Application
import com.nx.android.app.AppProcess
import com.nx.android.data.AppLocale
import com.nx.android.data.PhantomFix
import com.nx.android.data.ServerBase
import dagger.hilt.android.HiltAndroidApp
import javax.inject.Inject

@HiltAndroidApp
class NxApp : Hilt_NxApp() {
    @Inject
    lateinit var locale: AppLocale

    val isMainProcess: Boolean by lazy(LazyThreadSafetyMode.NONE) { AppProcess.isMainProcess(this) }

    override fun onCreate() {
        // Hilt injects locale during this call, so it must run before PhantomFix.attach reads it.
        super.onCreate()
        ServerBase.init(this)
        if (isMainProcess) {
            PhantomFix.attach(this, locale)
        }
    }
}
