package com.nx.android.feature.filepicker

/**
 * Returns null for every entry, so no item is given a content type.
 */
internal object FilePickerItemContentTypeDefault : (PickerEntry) -> Any? {
    override fun invoke(item: PickerEntry): Nothing? = null
}
