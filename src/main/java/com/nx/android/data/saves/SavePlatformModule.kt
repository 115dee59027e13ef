package com.nx.android.data.saves

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Bind `@Singleton :data` save restore/export adapters into the domain. */
@Module
@InstallIn(SingletonComponent::class)
internal abstract class SavePlatformModule {
    /**
     * Consumers depend on SavePlatform only, keeping Context out of them.
     */
    @Binds
    @Singleton
    abstract fun bindSavePlatform(impl: AndroidSavePlatform): SavePlatform
}
