/*
 * Hilt module that supplies ContextDriverStore wherever DriverStore is injected.
 */
package com.nx.android.data.drivers

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/** Hilt wiring for [DriverStore]. */
@Module
@InstallIn(SingletonComponent::class)
abstract class DriverStoreModule {

    @Binds
    @Singleton
    abstract fun bindDriverStore(impl: ContextDriverStore): DriverStore
}
