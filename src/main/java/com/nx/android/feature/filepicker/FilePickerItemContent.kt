/*
 * Renders one cell of the file picker grid from an entry list and a shared current-file state;
 * tapping a tile writes that entry's file into current.
 */
package com.nx.android.feature.filepicker

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import java.io.File

/** 网格条目的渲染内容：按索引取条目绘制 [PickerTile]，点击时把当前路径设为该条目的文件。 */
internal class FilePickerItemContent(
    private val items: List<PickerEntry>,
    private val currentIsDir: Boolean,
    private val current: MutableState<File>,
) {
    @Composable
    fun invoke(
        scope: LazyGridItemScope,
        index: Int,
    ) {
        // index must lie within items, or this lookup throws.
        val entry = items[index]
        // While currentIsDir is true, no tile shows as picked, even one whose file equals current.
        val selected = entry.file == current.value && !currentIsDir
        // 以 current 与 entry 为键记住点击回调，避免每次重组都重建 lambda。
        val onClick =
            remember(current, entry) {
                {
                    current.value = entry.file
                }
            }
        PickerTile(
            label = entry.file.name,
            directory = entry.isDirectory,
            actionable = entry.actionable,
            picked = selected,
            onClick = onClick,
        )
    }
}
