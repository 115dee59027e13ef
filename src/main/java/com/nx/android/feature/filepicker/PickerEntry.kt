package com.nx.android.feature.filepicker

import java.io.File

/** 网格条目：文件、是否为目录、是否可操作（[actionable]）。 */
internal data class PickerEntry(
    val file: File,
    val isDirectory: Boolean,
    val actionable: Boolean,
)
