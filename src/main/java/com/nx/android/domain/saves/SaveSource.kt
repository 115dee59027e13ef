/*
 * Named input for save import; open returns a stream or null.
 */
package com.nx.android.domain.saves

import java.io.InputStream

interface SaveSource {
    val name: String
    fun open(): InputStream?
}
