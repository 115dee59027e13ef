/*
 * Maps the GameLibraryRepository interface to GameLibraryRepositoryImpl within the
 * application-wide singleton component.
 */
package com.nx.android.data.library

import com.nx.android.domain.library.GameLibraryRepository

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/** Hilt binding for [GameLibraryRepository]. */
@Module
@InstallIn(SingletonComponent::class)
abstract class GameLibraryDataModule {
  /**
   * The Singleton scope on this binding makes every injection share one instance for the
   * component's lifetime.
   */
  @Binds @Singleton
  abstract fun bindGameLibraryRepository(impl: GameLibraryRepositoryImpl): GameLibraryRepository
}
