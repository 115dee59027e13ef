/*
 * Supplies the current time in milliseconds behind an interface that implementations can replace.
 */
package com.nx.android.core.common

interface Clock {
    fun nowMillis(): Long
}
