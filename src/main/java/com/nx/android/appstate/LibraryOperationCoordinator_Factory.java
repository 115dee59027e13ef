/*
 * Supplies LibraryOperationCoordinator instances from two providers, a PortState and a
 * GameLibraryRepository, which are only resolved when get() runs. create() wraps the providers and
 * newInstance() does the constructor call. get() funnels through newInstance(), so each get()
 * yields a new coordinator.
 */
package com.nx.android.appstate;

import com.nx.android.domain.library.GameLibraryRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class LibraryOperationCoordinator_Factory implements Factory<LibraryOperationCoordinator> {
  private final Provider<PortState> portProvider;

  private final Provider<GameLibraryRepository> repositoryProvider;

  private LibraryOperationCoordinator_Factory(Provider<PortState> portProvider,
      Provider<GameLibraryRepository> repositoryProvider) {
    this.portProvider = portProvider;
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public LibraryOperationCoordinator get() {
    return newInstance(portProvider.get(), repositoryProvider.get());
  }

  public static LibraryOperationCoordinator_Factory create(Provider<PortState> portProvider,
      Provider<GameLibraryRepository> repositoryProvider) {
    return new LibraryOperationCoordinator_Factory(portProvider, repositoryProvider);
  }

  /**
   * Argument order matches the coordinator's constructor: port first, repository second.
   */
  public static LibraryOperationCoordinator newInstance(PortState port,
      GameLibraryRepository repository) {
    return new LibraryOperationCoordinator(port, repository);
  }
}
