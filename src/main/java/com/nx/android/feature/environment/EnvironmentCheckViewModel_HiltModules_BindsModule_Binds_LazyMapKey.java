/*
 * Keeps EnvironmentCheckViewModel's full class name as a string, which serves as the lazy map key
 * for the binds entry.
 */
package com.nx.android.feature.environment;

public final class EnvironmentCheckViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static EnvironmentCheckViewModel keepFieldType;

  public static String lazyClassKeyName = "com.nx.android.feature.environment.EnvironmentCheckViewModel";
}
