/*
 * Builds DriverViewModel instances for Dagger: get pulls a DriverRepository from the stored
 * provider and passes it to newInstance, which calls the constructor directly.
 */
package com.nx.android.feature.drivers;

import com.nx.android.domain.drivers.DriverRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class DriverViewModel_Factory implements Factory<DriverViewModel> {
  private final Provider<DriverRepository> repositoryProvider;

  private DriverViewModel_Factory(Provider<DriverRepository> repositoryProvider) {
    this.repositoryProvider = repositoryProvider;
  }

  @Override
  public DriverViewModel get() {
    // The repository is resolved again on each call, so whether view models share one depends on
    // how that binding is scoped.
    return newInstance(repositoryProvider.get());
  }

  public static DriverViewModel_Factory create(Provider<DriverRepository> repositoryProvider) {
    return new DriverViewModel_Factory(repositoryProvider);
  }

  public static DriverViewModel newInstance(DriverRepository repository) {
    return new DriverViewModel(repository);
  }
}
