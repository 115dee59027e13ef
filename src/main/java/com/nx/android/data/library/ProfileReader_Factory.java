/*
 * Produces ProfileReader instances from AppPaths. The paths are read from the stored provider on
 * each get() and passed to newInstance, which calls the constructor directly.
 */
package com.nx.android.data.library;

import com.nx.android.core.storage.AppPaths;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ProfileReader_Factory implements Factory<ProfileReader> {
  private final Provider<AppPaths> pathsProvider;

  private ProfileReader_Factory(Provider<AppPaths> pathsProvider) {
    this.pathsProvider = pathsProvider;
  }

  @Override
  public ProfileReader get() {
    // Every call builds a separate ProfileReader, using the AppPaths the provider returns at that
    // moment.
    return newInstance(pathsProvider.get());
  }

  public static ProfileReader_Factory create(Provider<AppPaths> pathsProvider) {
    return new ProfileReader_Factory(pathsProvider);
  }

  public static ProfileReader newInstance(AppPaths paths) {
    return new ProfileReader(paths);
  }
}
