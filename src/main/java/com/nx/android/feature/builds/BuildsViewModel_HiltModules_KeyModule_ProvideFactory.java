/*
 * Exposes KeyModule.provide() as a Dagger Factory of Boolean. It holds no state, so create()
 * returns one shared instance, and get() boxes the constant true returned by provide().
 */
package com.nx.android.feature.builds;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BuildsViewModel_HiltModules_KeyModule_ProvideFactory implements Factory<Boolean> {
  @Override
  public Boolean get() {
    return provide();
  }

  public static BuildsViewModel_HiltModules_KeyModule_ProvideFactory create() {
    return InstanceHolder.INSTANCE;
  }

  // The call delegates to the module method, so the value is defined in one place.
  public static boolean provide() {
    return BuildsViewModel_HiltModules.KeyModule.provide();
  }

  private static final class InstanceHolder {
    static final BuildsViewModel_HiltModules_KeyModule_ProvideFactory INSTANCE = new BuildsViewModel_HiltModules_KeyModule_ProvideFactory();
  }
}
