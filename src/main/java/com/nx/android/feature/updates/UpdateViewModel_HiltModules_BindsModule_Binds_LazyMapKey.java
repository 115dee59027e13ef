package com.nx.android.feature.updates;

/**
 * Exposes the @LazyClassKey string name to external components.
 */
public final class UpdateViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static UpdateViewModel keepFieldType;

  /**
   * Must equal UpdateViewModel's fully qualified name, which the lazy map key uses.
   */
  public static String lazyClassKeyName = "com.nx.android.feature.updates.UpdateViewModel";
}
