/*
 * Adapts a per-entry content-type function to the index-based lookup a lazy grid expects.
 */
package com.nx.android.feature.filepicker

internal class FilePickerItemContentType(
    private val contentType: (PickerEntry) -> Any?,
    private val items: List<PickerEntry>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
