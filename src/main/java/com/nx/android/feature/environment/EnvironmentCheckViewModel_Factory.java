/*
 * Builds EnvironmentCheckViewModel instances for Dagger: get takes an EnvCheckState from the
 * stored provider and passes it to newInstance, which calls the constructor directly.
 */
package com.nx.android.feature.environment;

import com.nx.android.appstate.EnvCheckState;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EnvironmentCheckViewModel_Factory implements Factory<EnvironmentCheckViewModel> {
  private final Provider<EnvCheckState> checksProvider;

  private EnvironmentCheckViewModel_Factory(Provider<EnvCheckState> checksProvider) {
    this.checksProvider = checksProvider;
  }

  @Override
  public EnvironmentCheckViewModel get() {
    // The state is resolved on every call, so whether view models share one instance follows the
    // scope of the EnvCheckState binding.
    return newInstance(checksProvider.get());
  }

  public static EnvironmentCheckViewModel_Factory create(Provider<EnvCheckState> checksProvider) {
    return new EnvironmentCheckViewModel_Factory(checksProvider);
  }

  public static EnvironmentCheckViewModel newInstance(EnvCheckState checks) {
    return new EnvironmentCheckViewModel(checks);
  }
}
