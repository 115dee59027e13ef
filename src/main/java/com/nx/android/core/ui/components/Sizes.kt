package com.nx.android.core.ui.components

// Human-readable byte size: GB and MB with one decimal, whole KB, otherwise bytes.
fun sizeText(bytes: Long): String = when {
    // Binary units, e.g. 1_572_864 bytes gives "1.5 MB"; the separator follows the default locale.
    bytes >= 1L shl 30 -> "%.1f GB".format(bytes / (1024.0 * 1024 * 1024))
    bytes >= 1L shl 20 -> "%.1f MB".format(bytes / (1024.0 * 1024))
    bytes >= 1L shl 10 -> "%.0f KB".format(bytes / 1024.0)
    else -> "$bytes B"
}
