package com.nx.android.data.saves

import com.nx.android.domain.saves.SaveRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Bind the save-restore port to its platform adapter for Hilt. */
@Module
@InstallIn(SingletonComponent::class)
internal abstract class SaveDataModule {
    /**
     * Singleton scope gives the component one shared SaveRepositoryImpl.
     */
    @Binds
    @Singleton
    abstract fun bindSaveRepository(impl: SaveRepositoryImpl): SaveRepository
}
