/*
 * Sets the compiler and runtimeStorage fields of an already constructed GameActivity: create
 * captures a provider for each, and injectMembers resolves both and writes them through the static
 * inject helpers, compiler first.
 */
package com.nx.android.game;

import com.nx.android.data.RuntimeCompiler;
import com.nx.android.data.RuntimeStorage;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class GameActivity_MembersInjector implements MembersInjector<GameActivity> {
  private final Provider<RuntimeCompiler> compilerProvider;

  private final Provider<RuntimeStorage> runtimeStorageProvider;

  private GameActivity_MembersInjector(Provider<RuntimeCompiler> compilerProvider,
      Provider<RuntimeStorage> runtimeStorageProvider) {
    this.compilerProvider = compilerProvider;
    this.runtimeStorageProvider = runtimeStorageProvider;
  }

  @Override
  public void injectMembers(GameActivity instance) {
    // Providers are resolved on every injectMembers call; nothing is cached in this class.
    injectCompiler(instance, compilerProvider.get());
    injectRuntimeStorage(instance, runtimeStorageProvider.get());
  }

  public static MembersInjector<GameActivity> create(Provider<RuntimeCompiler> compilerProvider,
      Provider<RuntimeStorage> runtimeStorageProvider) {
    return new GameActivity_MembersInjector(compilerProvider, runtimeStorageProvider);
  }

  /**
   * The field is assigned directly, so compiler must not be private in GameActivity.
   */
  public static void injectCompiler(GameActivity instance, RuntimeCompiler compiler) {
    instance.compiler = compiler;
  }

  public static void injectRuntimeStorage(GameActivity instance, RuntimeStorage runtimeStorage) {
    instance.runtimeStorage = runtimeStorage;
  }
}
