/*
 * Shows the FAQ page: grouped questions and answers loaded for the app's language mode and the
 * device language, under a title row with a close button, followed by a row that opens the issue
 * tracker. The loaded groups are cached in the composition and read again only when the mode or
 * the language changes. The system back gesture closes the page through onClose. A Back nav key
 * also closes it, through a handler that is given navActive.
 */
package com.nx.android.feature.faq

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.nx.android.R
import com.nx.android.core.ui.LocalAppLocale
import com.nx.android.core.ui.components.ActionRow
import com.nx.android.core.ui.components.CloseIcon
import com.nx.android.core.ui.components.NoteRow
import com.nx.android.core.ui.components.SubtitleRow
import com.nx.android.core.ui.components.rememberPageScroll
import com.nx.android.core.ui.nav.NavKey
import com.nx.android.core.ui.nav.OnNavKey
import com.nx.android.core.ui.theme.NxPalette
import com.nx.android.feature.updates.openIssues

/** The questions shipped in the assets, in the app's language, grouped; back closes it. */
@Composable
fun FaqScreen(onClose: () -> Unit, navActive: Boolean = false) {
    // The same context is used for loading the file and, later, inside the tracker row's click
    // lambda.
    val context = LocalContext.current
    val mode = LocalAppLocale.current.mode
    // The device's bare language code, as fileFor wants it ("zh", not "zh-CN").
    val language = LocalConfiguration.current.locales[0].language
    // remember is keyed on mode and language, so the FAQ file is read once while this screen stays
    // composed, not on every recomposition. Switching either the app mode or the device language
    // changes a key, and the groups are loaded again from the matching file.
    val groups = remember(mode, language) { FaqContent.load(context, FaqContent.fileFor(mode, language)) }

    // While this screen is composed, BackHandler takes the system back event, so back closes the
    // FAQ instead of reaching the screen underneath.
    BackHandler { onClose() }
    // Only NavKey.Back is acted on; every other key passes through this handler unchanged.
    OnNavKey(navActive) { if (it == NavKey.Back) onClose() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(NxPalette.surface)
            .padding(horizontal = 20.dp, vertical = 14.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        // The title takes weight 1f, so it fills the row and pushes CloseIcon to the right edge.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.faq_title),
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            CloseIcon(onClose)
        }
        // weight(1f) gives the scrolling column the height that is left below the title row, so
        // the list scrolls inside that space while the header stays fixed.
        Column(
            modifier = Modifier.weight(1f).verticalScroll(rememberPageScroll()),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            // When there are no groups, a note replaces the list; the tracker row below is still
            // shown.
            if (groups.isEmpty()) NoteRow(stringResource(R.string.faq_empty))
            // Each group is drawn as a subtitle followed by its entries: a bold question above an
            // answer in the muted onSurfaceVariant colour, all spaced 6dp apart by the enclosing
            // column.
            groups.forEach { group ->
                SubtitleRow(group.title)
                group.entries.forEach { entry ->
                    Text(entry.question, style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                    Text(
                        entry.answer,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            }
            // No answer found: the issue tracker.
            ActionRow(
                stringResource(R.string.faq_github_name),
                stringResource(R.string.faq_github_action),
                hint = stringResource(R.string.faq_github_hint),
                onClick = { openIssues(context) },
            )
        }
    }
}
