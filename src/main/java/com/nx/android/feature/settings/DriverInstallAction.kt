/*
 * Installs a driver file through the repository and shows one toast, with the installed label on
 * success or the import-failure string holding the error's text.
 */
package com.nx.android.feature.settings

import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.core.ui.failureText
import com.nx.android.data.AppLocale
import com.nx.android.domain.drivers.DriverRepository
import java.io.File

/**
 * Installs a driver from the chosen file and toasts the result.
 */
internal suspend fun driverInstallAction(
    repository: DriverRepository,
    file: File,
    actions: AppActions,
    locale: AppLocale,
) {
    // Exactly one callback runs, since a Result is either success or failure.
    repository.install(file)
        .onSuccess { actions.onToast(locale.str(R.string.driver_installed, it.label)) }
        .onFailure { actions.onToast(locale.str(R.string.lib_import_failed, failureText(locale, it))) }
}
