package com.nx.android.data.saves

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Bind `@Singleton :data` save I/O adapters into the domain. */
@Module
@InstallIn(SingletonComponent::class)
internal abstract class SaveIoModule {
    /**
     * Scoped, so every consumer of SaveIo shares one AndroidSaveIo.
     */
    @Binds
    @Singleton
    abstract fun bindSaveIo(impl: AndroidSaveIo): SaveIo
}
