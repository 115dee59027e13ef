/*
 * Builds GameConfigRepositoryImpl from a PrefsStore. The store is pulled from its provider on each
 * get(), and newInstance builds the repository from a store the caller already holds.
 */
package com.nx.android.data.library;

import com.nx.android.data.PrefsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GameConfigRepositoryImpl_Factory implements Factory<GameConfigRepositoryImpl> {
  private final Provider<PrefsStore> prefsProvider;

  private GameConfigRepositoryImpl_Factory(Provider<PrefsStore> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public GameConfigRepositoryImpl get() {
    // A new repository is made per call, so any state it keeps is not shared across instances
    // created by this factory.
    return newInstance(prefsProvider.get());
  }

  public static GameConfigRepositoryImpl_Factory create(Provider<PrefsStore> prefsProvider) {
    return new GameConfigRepositoryImpl_Factory(prefsProvider);
  }

  public static GameConfigRepositoryImpl newInstance(PrefsStore prefs) {
    return new GameConfigRepositoryImpl(prefs);
  }
}
