/*
 * Supplies PortCompletionCoordinator from a LibraryState provider and a PrefsStore provider, both
 * resolved when get() runs. Obtaining the LibraryState can build its full dependency chain,
 * including PortState, at that point. create() keeps the providers, newInstance() calls the
 * constructor with library first and prefs second, and each get() returns a new coordinator.
 */
package com.nx.android.appstate.porting;

import com.nx.android.appstate.LibraryState;
import com.nx.android.data.PrefsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PortCompletionCoordinator_Factory implements Factory<PortCompletionCoordinator> {
  private final Provider<LibraryState> libraryProvider;

  private final Provider<PrefsStore> prefsProvider;

  private PortCompletionCoordinator_Factory(Provider<LibraryState> libraryProvider,
      Provider<PrefsStore> prefsProvider) {
    this.libraryProvider = libraryProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public PortCompletionCoordinator get() {
    return newInstance(libraryProvider.get(), prefsProvider.get());
  }

  public static PortCompletionCoordinator_Factory create(Provider<LibraryState> libraryProvider,
      Provider<PrefsStore> prefsProvider) {
    return new PortCompletionCoordinator_Factory(libraryProvider, prefsProvider);
  }

  public static PortCompletionCoordinator newInstance(LibraryState library, PrefsStore prefs) {
    return new PortCompletionCoordinator(library, prefs);
  }
}
