/*
 * Binds RunOptionsRepositoryImpl as the app-wide singleton RunOptionsRepository, so every
 * injection shares one instance and its per-pack lock map.
 */
package com.nx.android.data.playback

import com.nx.android.domain.playback.RunOptionsRepository
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class RunOptionsDataModule {
    @Binds
    @Singleton
    abstract fun bindRunOptionsRepository(
        impl: RunOptionsRepositoryImpl,
    ): RunOptionsRepository
}
