/*
 * Constructs LibraryState from five providers held until get() is called. PortState reaches
 * LibraryState twice: once directly and once through the LibraryOperationCoordinator provider,
 * whose own factory also asks for a PortState. Whether both are the same object depends on how
 * PortState is bound, not on this code. get() resolves the providers in field order and hands them
 * to newInstance(), which calls the constructor, so every get() builds another LibraryState.
 */
package com.nx.android.appstate;

import com.nx.android.data.library.ProfileReader;
import com.nx.android.domain.library.GameConfigRepository;
import com.nx.android.domain.library.GameLibraryRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryState_Factory implements Factory<LibraryState> {
  private final Provider<PortState> portProvider;

  private final Provider<GameLibraryRepository> libraryRepositoryProvider;

  private final Provider<GameConfigRepository> configRepositoryProvider;

  private final Provider<LibraryOperationCoordinator> operationsProvider;

  private final Provider<ProfileReader> profilesProvider;

  private LibraryState_Factory(Provider<PortState> portProvider,
      Provider<GameLibraryRepository> libraryRepositoryProvider,
      Provider<GameConfigRepository> configRepositoryProvider,
      Provider<LibraryOperationCoordinator> operationsProvider,
      Provider<ProfileReader> profilesProvider) {
    this.portProvider = portProvider;
    this.libraryRepositoryProvider = libraryRepositoryProvider;
    this.configRepositoryProvider = configRepositoryProvider;
    this.operationsProvider = operationsProvider;
    this.profilesProvider = profilesProvider;
  }

  /**
   * Resolving the operations provider can construct a coordinator at this moment, which in turn
   * resolves its own PortState and repository providers.
   */
  @Override
  public LibraryState get() {
    return newInstance(portProvider.get(), libraryRepositoryProvider.get(), configRepositoryProvider.get(), operationsProvider.get(), profilesProvider.get());
  }

  public static LibraryState_Factory create(Provider<PortState> portProvider,
      Provider<GameLibraryRepository> libraryRepositoryProvider,
      Provider<GameConfigRepository> configRepositoryProvider,
      Provider<LibraryOperationCoordinator> operationsProvider,
      Provider<ProfileReader> profilesProvider) {
    return new LibraryState_Factory(portProvider, libraryRepositoryProvider, configRepositoryProvider, operationsProvider, profilesProvider);
  }

  public static LibraryState newInstance(PortState port, GameLibraryRepository libraryRepository,
      GameConfigRepository configRepository, LibraryOperationCoordinator operations,
      ProfileReader profiles) {
    // Arguments pass straight through unchecked, so a null from any provider reaches the
    // constructor unchanged.
    return new LibraryState(port, libraryRepository, configRepository, operations, profiles);
  }
}
