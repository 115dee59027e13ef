/*
 * Shows a log in a modal overlay on a dimmed backdrop, either as fixed text or, when a build id is
 * given, as a byte window into a larger file. Content, byte offset, file length and the following
 * flag live in state holders keyed on buildId. They are reset whenever the caller's text or range
 * changes and are handed as state objects to the paging helpers, which write back into them. For
 * an active log, a polling loop refreshes the length every 800 ms and, while following, reloads
 * the last page; a scroll collector switches following from the user's position.
 */
package com.nx.android.feature.logs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.nx.android.R
import com.nx.android.core.ui.components.QuietButton
import com.nx.android.core.ui.theme.GlassSheet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** 日志浮层按字节段读：每段最多 64KB。 */
internal const val PAGE_BYTES = 65536

/** 模态日志浮层：点空白或关闭返回。支持传入已读文本展示，
 *  也支持分段读取 + 跟随（最新一段）大型日志。 */
@Composable
fun LogOverlay(
    onClose: () -> Unit,
    text: String,
    title: String? = null,
    /** 非空时启用分段读取与跟随。 */
    buildId: String? = null,
    /** Byte offset of [text] within the file / total file length. */
    initialOffset: Long = 0,
    initialLength: Long = 0,
    active: Boolean = false,
    emptyText: String? = null,
    readRange: suspend (offset: Long, length: Int) -> String = { _, _ -> "" },
    latestLength: suspend () -> Long = { initialLength },
) {
    // Keying on buildId drops the old window when another log is shown; the state objects are kept
    // as well as the delegates so helpers can update them.
    val contentState = remember(buildId) { mutableStateOf(text) }; var content by contentState
    val offsetState = remember(buildId) { mutableLongStateOf(initialOffset) }; var offset by offsetState
    val lengthState = remember(buildId) { mutableLongStateOf(initialLength) }; var fileLength by lengthState
    // 跟随固定底部（最新段）；用户上滚 → 关，点跟随按钮 → 开
    val followingState = remember(buildId) { mutableStateOf(active) }; val following by followingState
    // The scroll state is not keyed on buildId, so the scroll position carries over when the log
    // changes.
    val scroll = rememberScrollState()
    // Button-started loads run in this scope and are cancelled when the overlay leaves
    // composition.
    val scope = rememberCoroutineScope()

    // 外部内容变化：重置到外部内容
    LaunchedEffect(buildId, text, initialOffset, initialLength) {
        // This also runs on first composition, and it runs again whenever the caller passes new
        // text or a new range, replacing any page the user had loaded.
        content = text
        offset = initialOffset
        fileLength = initialLength
    }
    // 活动日志：每 800ms 取文件长度，开着跟随时载入末页并滚到底
    LaunchedEffect(active, buildId) {
        // Static logs never poll. A change to active restarts the effect, so setting it to false
        // cancels the running loop.
        if (buildId == null || !active) return@LaunchedEffect
        // The caller's initial text stays on screen for at least this first interval before any
        // read replaces it.
        delay(800)
        var length = withContext(Dispatchers.IO) { readLength(latestLength) }
        while (true) {
            // The length is stored even when not following, so the later-page button appears as
            // the file grows.
            fileLength = length
            // Following is read from state on every pass, so turning it off stops tail reloads
            // from the next tick.
            if (following && length > 0) {
                // For example, a length of 200000 gives start 134464, which is the last 65536
                // bytes; a length of 10000 gives start 0.
                val start = (length - PAGE_BYTES).coerceAtLeast(0)
                val newText = withContext(Dispatchers.IO) { readLatest(readRange, start) }
                content = newText
                offset = start
                // ScrollState clamps the target to its maximum, so Int.MAX_VALUE means the bottom.
                scroll.scrollTo(Int.MAX_VALUE)
            }
            delay(800)
            length = withContext(Dispatchers.IO) { readLength(latestLength) }
        }
    }
    // 跟着用户手动滚动更新开关：近底 → 跟随；被上滚 → 关
    LaunchedEffect(scroll, buildId) {
        // Following turns on near the bottom; with nothing to scroll it stays as it is. This also
        // runs after programmatic scrolls.
        snapshotFlow { scroll.value to scroll.maxValue }.collect(FollowingCollector(followingState))
    }

    // Tapping the dimmed backdrop calls onClose.
    Box(
        Modifier
            .fillMaxSize()
            .background(Color.Black.copy(alpha = 0.6f))
            .clickable(onClick = onClose),
        contentAlignment = Alignment.Center,
    ) {
        // The sheet takes 90% of the overlay in each direction.
        GlassSheet(
            Modifier
                .fillMaxSize(0.9f)
                .clickable(enabled = false) {},
            0.97f,
        ) {
            Column(Modifier.fillMaxSize().padding(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        title ?: stringResource(R.string.common_log),
                        Modifier.weight(1f),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.titleMedium,
                    )
                    QuietButton(stringResource(R.string.common_close), onClose)
                }
                HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
                if (buildId != null) {
                    Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                        // This is shown only when bytes exist before the window. An offset of
                        // 100000 loads from 34464, and an offset of 30000 loads from 0.
                        if (offset > 0) {
                            TextButton(onClick = {
                                val start = (offset - PAGE_BYTES).coerceAtLeast(0)
                                scope.launch {
                                    // Following turns off so the polling loop does not replace
                                    // this page with the tail while the flag stays off; the
                                    // earlier bytes go in front of what is shown.
                                    loadEarlier(start, readRange, offsetState, followingState, contentState)
                                }
                            }, content = earlierLabel)
                        }
                        Spacer(Modifier.weight(1f))
                        // Jumping back to the tail is offered only for an active log that is not
                        // following.
                        if (active && !following) {
                            TextButton(onClick = {
                                scope.launch {
                                    loadLatest(scroll, latestLength, readRange, contentState, offsetState, lengthState, followingState)
                                }
                            }, content = latestLabel)
                        }
                    }
                }
                Box(
                    Modifier
                        .weight(1f)
                        .verticalScroll(scroll)
                        .background(Color.Black.copy(alpha = 0.3f), RoundedCornerShape(12.dp))
                        .padding(10.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    // When the content is empty, emptyText is shown, or the default string if
                    // emptyText is null.
                    Text(
                        content.ifEmpty { emptyText ?: stringResource(R.string.main_log_empty) },
                        fontSize = 11.sp,
                        style = MaterialTheme.typography.bodySmall.copy(fontFamily = FontFamily.Monospace),
                    )
                }
                if (buildId != null) {
                    // Offsets count bytes, so the window end uses the UTF-8 size of the shown
                    // text, not its character count: "日志" is 2 characters but 6 bytes.
                    val endOffset = offset + content.toByteArray(Charsets.UTF_8).size
                    // Later pages exist only when the file extends past the end of the window.
                    if (endOffset < fileLength) {
                        // The read length is capped at one page. For example, a fileLength of
                        // 150000 with nextOffset 65536 leaves 84464 bytes, so 65536 are read.
                        TextButton(onClick = {
                            val nextOffset = offset + content.toByteArray(Charsets.UTF_8).size
                            val length = (fileLength - nextOffset).coerceAtMost(PAGE_BYTES.toLong()).toInt()
                            scope.launch {
                                loadNextChunk(readRange, nextOffset, length, followingState, contentState)
                            }
                        }, content = laterLabel)
                    }
                }
            }
        }
    }
}
