package com.nx.android.data.porting

import com.nx.android.domain.porting.PortHistoryRepository
import dagger.Binds
import dagger.Module
import javax.inject.Singleton

/** Binds [PortHistoryRepository] to its prefs-backed impl. */
@Module
internal abstract class PortHistoryDataModule {
    /**
     * Scoped here and on the impl, so every injection shares the one history store.
     */
    @Binds
    @Singleton
    abstract fun bindPortHistoryRepository(impl: PrefsPortHistoryRepository): PortHistoryRepository
}
