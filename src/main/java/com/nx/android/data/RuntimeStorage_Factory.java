/*
 * Builds RuntimeStorage from the AppPaths provided to the factory. get() resolves the paths each
 * time and constructs a new storage object from them.
 */
package com.nx.android.data;

import com.nx.android.core.storage.AppPaths;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RuntimeStorage_Factory implements Factory<RuntimeStorage> {
  private final Provider<AppPaths> pathsProvider;

  private RuntimeStorage_Factory(Provider<AppPaths> pathsProvider) {
    this.pathsProvider = pathsProvider;
  }

  @Override
  public RuntimeStorage get() {
    // Because the provider is read at call time, a RuntimeStorage always gets the AppPaths current
    // at that moment.
    return newInstance(pathsProvider.get());
  }

  public static RuntimeStorage_Factory create(Provider<AppPaths> pathsProvider) {
    return new RuntimeStorage_Factory(pathsProvider);
  }

  public static RuntimeStorage newInstance(AppPaths paths) {
    return new RuntimeStorage(paths);
  }
}
