package com.nx.android.feature.builds

import androidx.compose.foundation.ScrollState

// Scrolls far enough past the last log line to land at the end of the log tail.
suspend fun scrollToLogEnd(scroll: ScrollState, log: List<String>) {
    // Deliberately overshoots, since ScrollState clamps to its maxValue. For example, 50 lines
    // request 50000 and stop at the end.
    scroll.scrollTo(log.size * 1000)
}
