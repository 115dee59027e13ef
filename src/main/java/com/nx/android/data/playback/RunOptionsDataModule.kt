package com.nx.android.data.playback

import com.nx.android.domain.playback.RunOptionsRepository
import dagger.Binds
import dagger.Module
import javax.inject.Singleton

@Module
abstract class RunOptionsDataModule {
    @Binds
    @Singleton
    abstract fun bindRunOptionsRepository(
        impl: RunOptionsRepositoryImpl,
    ): RunOptionsRepository
}
