package com.nx.android.game.input

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nx.android.R

/**
 * Shared label for the dialog's OK button, read from resources so it follows the app locale.
 */
private val `lambda-1`: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.common_ok)) }

private val `lambda-2`: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.editor_reset_layout)) }

private val `lambda-3`: @Composable() (RowScope.() -> Unit) = { Text(stringResource(R.string.common_cancel)) }
