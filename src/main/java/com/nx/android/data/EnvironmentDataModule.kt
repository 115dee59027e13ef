package com.nx.android.data

import com.nx.android.domain.environment.EnvironmentSetup
import com.nx.android.domain.environment.GuestProcessLauncher
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/** Binds the [Env] adapter to the launch ports the :domain use cases consume. */
@Module
@InstallIn(SingletonComponent::class)
abstract class EnvironmentDataModule {
    /**
     * Each port's binding is scoped to the app component, so every consumer of a port shares one
     * instance.
     */
    @Binds @Singleton
    abstract fun bindEnvironmentSetup(impl: Env): EnvironmentSetup

    @Binds @Singleton
    abstract fun bindGuestProcessLauncher(impl: Env): GuestProcessLauncher
}
