/*
 * Holds DriverViewModel's full class name as a string, used as the lazy map key for the binds
 * entry.
 */
package com.nx.android.feature.drivers;

public final class DriverViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static DriverViewModel keepFieldType;

  public static String lazyClassKeyName = "com.nx.android.feature.drivers.DriverViewModel";
}
