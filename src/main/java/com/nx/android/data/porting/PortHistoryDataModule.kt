/*
 * Hilt module in the singleton component that makes every injection of PortHistoryRepository
 * resolve to one shared PrefsPortHistoryRepository instance.
 */
package com.nx.android.data.porting

import com.nx.android.domain.porting.PortHistoryRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Binds [PortHistoryRepository] to its prefs-backed impl. */
@Module
@InstallIn(SingletonComponent::class)
internal abstract class PortHistoryDataModule {
    @Binds
    @Singleton
    abstract fun bindPortHistoryRepository(impl: PrefsPortHistoryRepository): PortHistoryRepository
}
