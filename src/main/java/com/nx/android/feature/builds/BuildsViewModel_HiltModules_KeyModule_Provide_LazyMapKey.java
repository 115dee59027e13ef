package com.nx.android.feature.builds;

/**
 * Lazy map key for the {@link BuildsViewModel} key binding.
 */
public final class BuildsViewModel_HiltModules_KeyModule_Provide_LazyMapKey {
  /**
   * Class name of the ViewModel, used as the lazy map key.
   */
  public static String lazyClassKeyName = "com.nx.android.feature.builds.BuildsViewModel";

  /**
   * Keeps a reference to the ViewModel type.
   */
  static BuildsViewModel keepFieldType;
}
