/*
 * Builds LibraryViewModel instances for Dagger: get obtains a LibraryState from the stored
 * provider and passes it to newInstance, which calls the constructor directly.
 */
package com.nx.android.feature.library;

import com.nx.android.appstate.LibraryState;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryViewModel_Factory implements Factory<LibraryViewModel> {
  private final Provider<LibraryState> libraryProvider;

  private LibraryViewModel_Factory(Provider<LibraryState> libraryProvider) {
    this.libraryProvider = libraryProvider;
  }

  @Override
  public LibraryViewModel get() {
    // The state is fetched on every call, so sharing between view models depends on the scope of
    // the LibraryState binding.
    return newInstance(libraryProvider.get());
  }

  public static LibraryViewModel_Factory create(Provider<LibraryState> libraryProvider) {
    return new LibraryViewModel_Factory(libraryProvider);
  }

  public static LibraryViewModel newInstance(LibraryState library) {
    return new LibraryViewModel(library);
  }
}
