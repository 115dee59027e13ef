package com.nx.android.data

import android.content.Context
import android.content.res.Configuration
import android.content.res.Resources
import android.os.LocaleList
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import dagger.hilt.android.qualifiers.ApplicationContext
import java.util.Locale
import javax.inject.Inject
import javax.inject.Singleton

/**
 * Per-app language choice, independent of the system locale, stored under the
 * `lang` key. "System" follows the device; otherwise the chosen locale.
 *
 * The UI resolves strings against an explicit [resources] built from the mode,
 * keyed to a revision bumped by [configurationChanged].
 */
@Singleton
class AppLocale @Inject constructor(
    @ApplicationContext private val base: Context,
    private val prefs: PrefsStore,
) {
    enum class Mode(val code: String) {
        SYSTEM(""), ZH("zh"), EN("en");

        /**
         * An unknown or empty stored code falls back to SYSTEM, so a stale "lang" value never
         * fails.
         */
        companion object { fun of(code: String) = entries.firstOrNull { it.code == code } ?: SYSTEM }
    }

    /**
     * The stored mode is read once here; after that, pick() keeps this state and the "lang" key in
     * step.
     */
    var mode by mutableStateOf(Mode.of(prefs.str(PrefsStore.LANG))); private set

    fun pick(m: Mode) { mode = m; prefs.put(PrefsStore.LANG, m.code) }

    /** null = follow system. */
    val locale: Locale? get() = when (mode) {
        Mode.SYSTEM -> null
        Mode.ZH -> Locale.SIMPLIFIED_CHINESE
        Mode.EN -> Locale.US
    }

    /** Bumped by [configurationChanged] so [resources] rebuilds against the new configuration. */
    private var revision by mutableIntStateOf(0)
    fun configurationChanged() { revision++ }

    private var cached: Resources? = null
    private var cachedMode: Mode? = null
    private var cachedRevision = -1

    /** Resources resolving strings in the selected locale; cached until mode/config changes. */
    fun resources(): Resources {
        // Read both states once so the cache key matches exactly what the rebuild uses. Reading
        // them inside composition also ties callers to both.
        val m = mode; val rev = revision
        cached?.let { if (cachedMode == m && cachedRevision == rev) return it }
        // Copy the current configuration so only the locale differs. SYSTEM keeps the device
        // locales as they are.
        val cfg = Configuration(base.resources.configuration)
        locale?.let { cfg.setLocales(LocaleList(it)) }
        return base.createConfigurationContext(cfg).resources
            .also { cached = it; cachedMode = m; cachedRevision = rev }
    }

    /** String resolved in the selected locale. */
    fun str(id: Int, vararg args: Any): String = resources().getString(id, *args)
}
