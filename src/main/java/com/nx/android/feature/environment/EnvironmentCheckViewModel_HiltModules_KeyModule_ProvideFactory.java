/*
 * Exposes the KeyModule flag as a Dagger factory. create returns one shared instance, which the
 * nested holder class builds on first use. Both get and provide forward to KeyModule.provide, and
 * get boxes the result as a Boolean.
 */
package com.nx.android.feature.environment;

import dagger.internal.Factory;

public final class EnvironmentCheckViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static EnvironmentCheckViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return EnvironmentCheckViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final EnvironmentCheckViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new EnvironmentCheckViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
