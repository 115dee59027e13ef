/*
 * Assembles StorageUsageState from AppPaths, LibraryState and GameLibraryRepository providers.
 * LibraryState is itself built from PortState, the repository, a coordinator and a profile reader,
 * so resolving the library provider in get() can trigger that whole chain before the constructor
 * runs. The repository thus arrives both directly and inside LibraryState, and whether those are
 * shared depends on its binding. Each get() yields a new StorageUsageState.
 */
package com.nx.android.appstate;

import com.nx.android.core.storage.AppPaths;
import com.nx.android.domain.library.GameLibraryRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StorageUsageState_Factory implements Factory<StorageUsageState> {
  private final Provider<AppPaths> pathsProvider;

  private final Provider<LibraryState> libraryProvider;

  private final Provider<GameLibraryRepository> libraryRepositoryProvider;

  private StorageUsageState_Factory(Provider<AppPaths> pathsProvider,
      Provider<LibraryState> libraryProvider,
      Provider<GameLibraryRepository> libraryRepositoryProvider) {
    this.pathsProvider = pathsProvider;
    this.libraryProvider = libraryProvider;
    this.libraryRepositoryProvider = libraryRepositoryProvider;
  }

  @Override
  public StorageUsageState get() {
    return newInstance(pathsProvider.get(), libraryProvider.get(), libraryRepositoryProvider.get());
  }

  public static StorageUsageState_Factory create(Provider<AppPaths> pathsProvider,
      Provider<LibraryState> libraryProvider,
      Provider<GameLibraryRepository> libraryRepositoryProvider) {
    return new StorageUsageState_Factory(pathsProvider, libraryProvider, libraryRepositoryProvider);
  }

  public static StorageUsageState newInstance(AppPaths paths, LibraryState library,
      GameLibraryRepository libraryRepository) {
    return new StorageUsageState(paths, library, libraryRepository);
  }
}
