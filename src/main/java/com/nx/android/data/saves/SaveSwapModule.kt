package com.nx.android.data.saves

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Bind the `@Singleton :data` save swap adapter into the domain. */
@Module
@InstallIn(SingletonComponent::class)
internal abstract class SaveSwapModule {
    @Binds
    @Singleton
    abstract fun bindSaveSwap(impl: FileSaveSwap): SaveSwap
}
