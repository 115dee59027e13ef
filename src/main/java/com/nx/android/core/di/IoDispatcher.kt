/*
 * Qualifier selecting the Dispatchers.IO binding that CoreModule provides.
 */
package com.nx.android.core.di

import javax.inject.Qualifier
import kotlin.annotation.AnnotationRetention
import kotlin.annotation.Retention

@Qualifier
@Retention(AnnotationRetention.BINARY)
annotation class IoDispatcher
