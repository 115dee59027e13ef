/*
 * Defines reusable row-scoped composable lambdas that show localized text, suited as button
 * content.
 */
package com.nx.android.game.input

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nx.android.R

/**
 * Each label is resolved by stringResource during composition, so it follows the current
 * configuration's locale.
 */
internal val okButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.common_ok)) }

internal val resetLayoutButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.editor_reset_layout)) }

internal val cancelButtonLabel: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.common_cancel)) }
