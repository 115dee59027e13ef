/*
 * Wraps the storage key-set entry as a Dagger Factory of Boolean; get and the static provide both
 * delegate to KeyModule.provide.
 */
package com.nx.android.feature.storage;

import dagger.internal.Factory;

public final class StorageViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static StorageViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return StorageViewModel_HiltModules.KeyModule.provide();
  }

  /**
   * The holder class is initialized on first access, so the shared instance is built when create
   * first runs.
   */
  private static final class InstanceHolder {
    static final StorageViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new StorageViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
