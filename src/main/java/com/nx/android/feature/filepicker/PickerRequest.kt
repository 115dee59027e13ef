/*
 * Bundles a picker's mode, allowed extensions, starting file, title and result callback.
 */
package com.nx.android.feature.filepicker

import java.io.File

data class PickerRequest(
    val mode: PickerMode,
    val extensions: Set<String>,
    val initial: File?,
    val title: String,
    val onPicked: (File) -> Unit,
)
