/*
 * Implements Clock with System.currentTimeMillis as one shared app-wide instance.
 */
package com.nx.android.core.common

import javax.inject.Inject
import javax.inject.Singleton

@Singleton
class SystemClock @Inject constructor() : Clock {
    override fun nowMillis(): Long = System.currentTimeMillis()
}
