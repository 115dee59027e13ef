/*
 * Hilt module that binds StorageUsageController to StorageUsageState, scoped @Singleton in
 * SingletonComponent, so every injection shares one instance.
 */
package com.nx.android.appstate

import com.nx.android.domain.StorageUsageController
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class StorageUsageModule {
    @Binds
    @Singleton
    abstract fun bindStorageUsageController(implementation: StorageUsageState): StorageUsageController
}
