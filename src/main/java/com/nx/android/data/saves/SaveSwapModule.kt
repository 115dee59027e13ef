package com.nx.android.data.saves

import dagger.Binds
import dagger.Module
import javax.inject.Singleton

/** Bind the `@Singleton :data` save swap adapter into the domain. */
@Module
internal abstract class SaveSwapModule {
    @Binds
    @Singleton
    abstract fun bindSaveSwap(impl: FileSaveSwap): SaveSwap
}
