package com.nx.android.feature.onboarding;

/**
 * Exposes the @LazyClassKey string name to external components.
 */
public final class OnboardingViewModel_HiltModules_BindsModule_Binds_LazyMapKey {
  static OnboardingViewModel keepFieldType;

  /**
   * Must equal OnboardingViewModel's fully qualified name, which the lazy map key uses.
   */
  public static String lazyClassKeyName = "com.nx.android.feature.onboarding.OnboardingViewModel";
}
