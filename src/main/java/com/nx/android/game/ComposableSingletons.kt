/*
 * Holds two button-label lambdas, created once, that the loading page's failure row passes as
 * Button content to show retry and exit text.
 */
package com.nx.android.game

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.nx.android.R

internal object ComposableSingletons {
  val retryButtonLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.runtime_retry))
  }
  val exitButtonLabel: @Composable RowScope.() -> Unit = {
      Text(stringResource(R.string.drawer_exit))
  }
}
