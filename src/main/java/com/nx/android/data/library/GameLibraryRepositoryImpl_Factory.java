/*
 * Constructs GameLibraryRepositoryImpl from three dependencies: PrefsStore, AppPaths and Context.
 * get() resolves all three providers at call time, and newInstance forwards them to the
 * constructor in the same order. The factory stores nothing but the providers.
 */
package com.nx.android.data.library;

import android.content.Context;

import com.nx.android.core.storage.AppPaths;
import com.nx.android.data.PrefsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GameLibraryRepositoryImpl_Factory implements Factory<GameLibraryRepositoryImpl> {
  private final Provider<PrefsStore> prefsProvider;

  private final Provider<AppPaths> pathsProvider;

  /**
   * Context comes last here and in the constructor, so the argument order differs from the other
   * factories in this package that take Context first.
   */
  private final Provider<Context> contextProvider;

  private GameLibraryRepositoryImpl_Factory(Provider<PrefsStore> prefsProvider,
      Provider<AppPaths> pathsProvider, Provider<Context> contextProvider) {
    this.prefsProvider = prefsProvider;
    this.pathsProvider = pathsProvider;
    this.contextProvider = contextProvider;
  }

  @Override
  public GameLibraryRepositoryImpl get() {
    // The providers are read in the order prefs, paths, context, and a new repository is built
    // each time.
    return newInstance(prefsProvider.get(), pathsProvider.get(), contextProvider.get());
  }

  public static GameLibraryRepositoryImpl_Factory create(Provider<PrefsStore> prefsProvider,
      Provider<AppPaths> pathsProvider, Provider<Context> contextProvider) {
    return new GameLibraryRepositoryImpl_Factory(prefsProvider, pathsProvider, contextProvider);
  }

  /**
   * No null checks are done, so any missing dependency reaches the constructor unchanged.
   */
  public static GameLibraryRepositoryImpl newInstance(PrefsStore prefs, AppPaths paths,
      Context context) {
    return new GameLibraryRepositoryImpl(prefs, paths, context);
  }
}
