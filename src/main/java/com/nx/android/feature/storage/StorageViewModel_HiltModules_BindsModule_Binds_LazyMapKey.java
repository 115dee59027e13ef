package com.nx.android.feature.storage;

/**
 * Exposes the @LazyClassKey string name to external components.
 */
public final class StorageViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static StorageViewModel keepFieldType;

  /**
   * Must equal StorageViewModel's fully qualified name, which the lazy map key uses.
   */
  public static String lazyClassKeyName = "com.nx.android.feature.storage.StorageViewModel";
}
