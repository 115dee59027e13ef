/*
 * Adapts a per-entry span function to the index-based span lookup of a lazy grid, passing the span
 * scope through unchanged; index must lie within items.
 */
package com.nx.android.feature.filepicker

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

internal class FilePickerItemSpan(
    private val span: (LazyGridItemSpanScope, PickerEntry) -> GridItemSpan,
    private val items: List<PickerEntry>,
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(
        scope: LazyGridItemSpanScope,
        index: Int,
    ): GridItemSpan = span(scope, items[index])
}
