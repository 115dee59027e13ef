/*
 * Turns a per-entry key function into an index-based key lookup over items.
 */
package com.nx.android.feature.filepicker

internal class FilePickerItemKey(
    private val key: (PickerEntry) -> Any,
    private val items: List<PickerEntry>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
