/*
 * Binds UpdateState as the app-wide singleton UpdateController, so injecting the interface yields
 * that one scoped instance.
 */
package com.nx.android.appstate

import com.nx.android.domain.UpdateController
import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import javax.inject.Singleton

@Module
@InstallIn(SingletonComponent::class)
abstract class UpdateModule {
    @Binds @Singleton abstract fun bindUpdateController(implementation: UpdateState): UpdateController
}
