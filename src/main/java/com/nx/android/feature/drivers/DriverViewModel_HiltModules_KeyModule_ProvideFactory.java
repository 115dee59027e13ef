/*
 * Exposes the KeyModule flag as a Dagger factory. create hands out one shared instance. The nested
 * holder class builds that instance when it is first loaded, on the first call to create. Both get
 * and provide forward to KeyModule.provide.
 */
package com.nx.android.feature.drivers;

import dagger.internal.Factory;

public final class DriverViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static DriverViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return DriverViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final DriverViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new DriverViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
