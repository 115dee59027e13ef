/*
 * Turns a failure into user-facing text: typed save, driver and save-package failures each get a
 * fixed string resource, some with a detail filled in, and any other error shows its own message
 * or a generic fallback.
 */
package com.nx.android.core.ui

import com.nx.android.R
import com.nx.android.data.AppLocale
import com.nx.android.data.SaveBackup
import com.nx.android.data.drivers.Drivers
import com.nx.android.domain.saves.SaveOperationException

/** Turn a failure into words: the typed ones get their own string, anything unknown is said plainly. */
fun failureText(locale: AppLocale, e: Throwable): String = when (e) {
    is SaveOperationException -> when (e.reason) {
        // The exception message fills the string's placeholder; a null message becomes an empty
        // string.
        SaveOperationException.Reason.TITLE_MISMATCH -> locale.str(R.string.lib_other_games_save, e.message.orEmpty())
        SaveOperationException.Reason.NO_SAVES -> locale.str(R.string.lib_no_saves)
        else -> locale.str(R.string.common_error_unknown_reason)
    }
    is Drivers.Refused -> when (e.refusal) {
        // No else branch here, so every driver refusal needs its own string for this expression to
        // compile.
        Drivers.Refusal.NO_DRIVER -> locale.str(R.string.driver_refused_no_driver)
        Drivers.Refusal.NO_LIBRARY -> locale.str(R.string.driver_refused_no_library)
        Drivers.Refusal.NOT_A_DRIVER -> locale.str(R.string.driver_refused_not_a_driver)
    }
    is SaveBackup.Refused -> when (e.refusal) {
        SaveBackup.Refusal.TOO_MANY_ENTRIES -> locale.str(R.string.save_pkg_too_many)
        // The offending entry name fills the placeholder; null becomes empty.
        SaveBackup.Refusal.BAD_PATH -> locale.str(R.string.save_pkg_bad_path, e.entry.orEmpty())
        SaveBackup.Refusal.PATH_ESCAPES -> locale.str(R.string.save_pkg_escapes, e.entry.orEmpty())
        SaveBackup.Refusal.TOO_BIG -> locale.str(R.string.save_pkg_too_big)
        SaveBackup.Refusal.NOT_A_PACKAGE -> locale.str(R.string.save_pkg_not_a_package)
    }
    else -> e.message ?: locale.str(R.string.common_error_unknown_reason)
}
