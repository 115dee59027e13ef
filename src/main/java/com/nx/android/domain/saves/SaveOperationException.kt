/*
 * IOException with a Reason; the message is detail, or the reason name if null.
 */
package com.nx.android.domain.saves

import java.io.IOException

class SaveOperationException(
    val reason: Reason,
    detail: String? = null,
) : IOException(detail ?: reason.name) {
    enum class Reason { INVALID_TITLE_ID, TITLE_MISMATCH, NO_SAVES }
}
