/*
 * Output for save export; open may throw FileNotFoundException or return null.
 */
package com.nx.android.domain.saves

import java.io.FileNotFoundException
import java.io.OutputStream

interface SaveTarget {
    @Throws(FileNotFoundException::class)
    fun open(): OutputStream?
}
