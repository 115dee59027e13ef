package com.nx.android.data.saves

import dagger.Binds
import dagger.Module
import javax.inject.Singleton

/** Bind `@Singleton :data` save restore/export adapters into the domain. */
@Module
internal abstract class SavePlatformModule {
    /**
     * Consumers depend on SavePlatform only, keeping Context out of them.
     */
    @Binds
    @Singleton
    abstract fun bindSavePlatform(impl: AndroidSavePlatform): SavePlatform
}
