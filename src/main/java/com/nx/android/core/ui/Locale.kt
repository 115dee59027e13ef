package com.nx.android.core.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.remember
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalResources
import com.nx.android.data.AppLocale

/** The language the whole composition speaks. */
val LocalAppLocale: ProvidableCompositionLocal<AppLocale> = staticCompositionLocalOf<AppLocale> {
    // Reached only when read outside ProvideAppLocale. There is no default language.
    error("the app's language is not in the composition")
}

/** Provides [LocalAppLocale] (and the resources tables that feed it) over [content]. */
@Composable
fun ProvideAppLocale(locale: AppLocale, content: @Composable () -> Unit) {
    // keyed by configuration and mode: either change rebuilds the table
    val configuration = LocalConfiguration.current
    // The locale itself is not a key, so a new locale with the same mode keeps the remembered
    // resources.
    val resources = remember(configuration, locale.mode) { locale.resources() }
    // Composables reading LocalResources resolve strings from the same table as the locale.
    CompositionLocalProvider(
        LocalResources provides resources,
        LocalAppLocale provides locale,
        content = content,
    )
}
