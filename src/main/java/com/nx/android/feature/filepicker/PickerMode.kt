package com.nx.android.feature.filepicker

/** 文件选择器的模式。 */
enum class PickerMode {
    FILE, // 选文件
    DIR, // 选目录
}
