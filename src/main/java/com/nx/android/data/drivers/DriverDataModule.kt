/*
 * Hilt module in the singleton component that makes DriverRepositoryImpl the app-wide
 * DriverRepository.
 */
package com.nx.android.data.drivers

import com.nx.android.domain.drivers.DriverRepository

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/** Binds [DriverRepositoryImpl] as the [DriverRepository]. */
@Module
@InstallIn(SingletonComponent::class)
abstract class DriverDataModule {

    @Binds
    @Singleton
    abstract fun bindDriverRepository(impl: DriverRepositoryImpl): DriverRepository
}
