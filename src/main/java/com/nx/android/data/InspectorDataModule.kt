package com.nx.android.data

import com.nx.android.domain.GameInspector
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

/**
 * Binds the [PortInspector] data-layer adapter to its :domain port, [GameInspector].
 */
@Module
@InstallIn(SingletonComponent::class)
abstract class InspectorDataModule {
    /**
     * The binding is singleton-scoped, so all GameInspector consumers share one PortInspector
     * instance.
     */
    @Binds @Singleton
    abstract fun bindGameInspector(impl: PortInspector): GameInspector
}
