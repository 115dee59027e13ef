package com.nx.android.game

import android.view.SurfaceHolder
import androidx.activity.ComponentActivity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.core.ui.theme.NxPalette
import dagger.hilt.android.AndroidEntryPoint

@AndroidEntryPoint
class GameActivity : ComponentActivity(), SurfaceHolder.Callback {

    /**
     * Starts empty, so the title stays hidden until a name is assigned.
     */
    private var packName: String = ""

    // ------------------------------------------------------------------
    // Loading page
    // ------------------------------------------------------------------

    // Shows the pack name and, depending on the prepare phase, the rebuild
    // progress or the failure reason with retry/exit actions.
    @Composable
    private fun LoadingPage() {
        // packName is a plain field, not Compose state, so changing it does not by itself
        // recompose this page; each composition reads it once here.
        val name = packName
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.Black),
            contentAlignment = Alignment.Center
        ) {
            Column(
                modifier = Modifier.padding(24.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // With a blank name, both the title and its spacer are skipped, so the phase
                // content starts at the top of the column.
                if (name.isNotBlank()) {
                    androidx.compose.material3.Text(
                        text = name,
                        color = Color.White,
                        maxLines = 1,
                        style = MaterialTheme.typography.titleLarge
                    )
                    Spacer(Modifier.height(18.dp))
                }

                // Only RUNNING and FAILED render content below the name.
                when (preparePhase) {
                    PreparePhase.RUNNING -> {
                        CircularProgressIndicator(color = NxPalette.cream)
                        Spacer(Modifier.height(14.dp))
                        androidx.compose.material3.Text(
                            text = stringResource(R.string.runtime_rebuilding),
                            color = Color.White.copy(alpha = 0.75f),
                            style = MaterialTheme.typography.bodyMedium
                        )
                        // The current step line is omitted while blank, so the hint follows the
                        // rebuilding label directly.
                        if (prepareStep.isNotBlank()) {
                            androidx.compose.material3.Text(
                                text = prepareStep,
                                color = Color.White.copy(alpha = 0.5f),
                                maxLines = 2,
                                style = MaterialTheme.typography.bodySmall
                            )
                        }
                        Spacer(Modifier.height(10.dp))
                        androidx.compose.material3.Text(
                            text = stringResource(R.string.runtime_rebuild_hint),
                            color = Color.White.copy(alpha = 0.5f),
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodySmall
                        )
                    }
                    PreparePhase.FAILED -> {
                        androidx.compose.material3.Text(
                            text = prepareReason.ifBlank {
                                stringResource(R.string.runtime_update_failed)
                            },
                            color = Color.White,
                            textAlign = TextAlign.Center,
                            style = MaterialTheme.typography.bodyMedium
                        )
                        Spacer(Modifier.height(22.dp))
                        Row(
                            horizontalArrangement = Arrangement.spacedBy(12.dp),
                            verticalAlignment = Alignment.Top
                        ) {
                            // Retry restarts preparation from this page instead of leaving the
                            // activity.
                            Button(onClick = { startPrepare() }) {
                                Text(stringResource(R.string.runtime_retry))
                            }
                            Button(onClick = { endProcess() }) {
                                Text(stringResource(R.string.drawer_exit))
                            }
                        }
                    }
                    // Listed so the when covers every phase; these two phases show only the pack
                    // name, with no progress or actions.
                    PreparePhase.READY, PreparePhase.IDLE -> {}
                }
            }
        }
    }

}
