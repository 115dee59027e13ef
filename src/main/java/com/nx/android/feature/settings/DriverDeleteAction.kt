/*
 * Removes a driver through the repository and shows one localized toast, naming the driver on
 * success and using a generic message on failure.
 */
package com.nx.android.feature.settings

import com.nx.android.R
import com.nx.android.app.AppActions
import com.nx.android.data.AppLocale
import com.nx.android.domain.drivers.Driver
import com.nx.android.domain.drivers.DriverRepository

/**
 * Deletes a user-installed driver and toasts whether the removal succeeded.
 */
internal suspend fun driverDeleteAction(
    repository: DriverRepository,
    driver: Driver,
    actions: AppActions,
    locale: AppLocale,
) {
    // The boolean returned by remove alone picks the message; no retry is made.
    if (repository.remove(driver.id)) {
        actions.onToast(locale.str(R.string.driver_deleted, driver.name))
    } else {
        actions.onToast(locale.str(R.string.driver_delete_failed))
    }
}
