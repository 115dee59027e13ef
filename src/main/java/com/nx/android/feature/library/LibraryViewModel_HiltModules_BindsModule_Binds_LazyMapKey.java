/*
 * Keeps LibraryViewModel's full class name as a string, which serves as the lazy map key for the
 * binds entry.
 */
package com.nx.android.feature.library;

public final class LibraryViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static LibraryViewModel keepFieldType;

  public static String lazyClassKeyName = "com.nx.android.feature.library.LibraryViewModel";
}
