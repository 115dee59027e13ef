/*
 * Stores GameDetailViewModel's full class name as a string, which acts as the lazy map key for the
 * binds entry.
 */
package com.nx.android.feature.gamedetail;

public final class GameDetailViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static GameDetailViewModel keepFieldType;

  public static String lazyClassKeyName = "com.nx.android.feature.gamedetail.GameDetailViewModel";
}
