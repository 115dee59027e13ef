/*
 * Each section carries the string resource id of its title; entries follow declaration order.
 */
package com.nx.android.feature.settings

import com.nx.android.R

/** Sub-sections of the Settings screen. */
enum class SettingsSection(val title: Int) {
    ENVIRONMENT(R.string.env_section),
    STORAGE(R.string.set_section_storage),
    DRIVERS(R.string.driver_section),
    DISPLAY(R.string.set_section_display),
    ABOUT(R.string.set_section_about),
}
