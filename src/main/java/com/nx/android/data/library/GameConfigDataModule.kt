/*
 * Maps the GameConfigRepository interface to its implementation inside the application-wide
 * singleton component.
 */
package com.nx.android.data.library

import com.nx.android.domain.library.GameConfigRepository

import dagger.Binds
import dagger.Module
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent

import javax.inject.Singleton

/** Hilt binding for [GameConfigRepository]. */
@Module
@InstallIn(SingletonComponent::class)
abstract class GameConfigDataModule {
  /**
   * Abstract, so Hilt generates the body, and every caller gets one shared
   * GameConfigRepositoryImpl.
   */
  @Binds @Singleton
  abstract fun bindGameConfigRepository(impl: GameConfigRepositoryImpl): GameConfigRepository
}
