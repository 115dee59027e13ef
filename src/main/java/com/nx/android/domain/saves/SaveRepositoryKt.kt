@file:JvmName("SaveRepositoryKt")

package com.nx.android.domain.saves

/**
 * Stored without a leading dot.
 */
const val SAVE_PACKAGE_EXTENSION = "zip"
