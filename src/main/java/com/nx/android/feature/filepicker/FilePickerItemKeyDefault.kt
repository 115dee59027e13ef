package com.nx.android.feature.filepicker

/**
 * Returns null for every entry, so no custom key is given to any item.
 */
internal object FilePickerItemKeyDefault : (PickerEntry) -> Any? {
    override fun invoke(item: PickerEntry): Nothing? = null
}
