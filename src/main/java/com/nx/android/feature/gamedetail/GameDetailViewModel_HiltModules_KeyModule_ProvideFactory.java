/*
 * Exposes the KeyModule flag as a Dagger factory. create always returns one instance, which the
 * nested holder class builds when first accessed. Both get and provide forward to
 * KeyModule.provide, and get boxes the result.
 */
package com.nx.android.feature.gamedetail;

import dagger.internal.Factory;

public final class GameDetailViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static GameDetailViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static boolean provide() {
    return GameDetailViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final GameDetailViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new GameDetailViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
