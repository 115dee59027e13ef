/*
 * Builds OnboardingViewModel objects on request: create stores a provider of OnboardingState, and
 * get resolves that provider and passes the state to newInstance, which only calls the
 * constructor.
 */
package com.nx.android.feature.onboarding;

import com.nx.android.appstate.OnboardingState;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OnboardingViewModel_Factory implements Factory<OnboardingViewModel> {
  private final Provider<OnboardingState> onboardingProvider;

  private OnboardingViewModel_Factory(Provider<OnboardingState> onboardingProvider) {
    this.onboardingProvider = onboardingProvider;
  }

  @Override
  public OnboardingViewModel get() {
    // The provider is queried on every call, so each get constructs a separate view model.
    return newInstance(onboardingProvider.get());
  }

  public static OnboardingViewModel_Factory create(
      Provider<OnboardingState> onboardingProvider) {
    return new OnboardingViewModel_Factory(onboardingProvider);
  }

  public static OnboardingViewModel newInstance(OnboardingState onboardingState) {
    return new OnboardingViewModel(onboardingState);
  }
}
