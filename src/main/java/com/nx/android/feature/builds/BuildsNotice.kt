/*
 * Notices for the builds feature; the only value is EXPERIMENTAL_AUTO.
 */
package com.nx.android.feature.builds

enum class BuildsNotice {
    EXPERIMENTAL_AUTO,
}
