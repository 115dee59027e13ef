/*
 * Produces OnboardingState from five providers resolved in get(). One of them supplies an
 * EnvCheckState, whose factory also depends on EnvironmentSetup, GuestProcessLauncher, PrefsStore
 * and AppLocale. Those types therefore feed OnboardingState both directly and through that nested
 * object. create() holds the providers, newInstance() calls the constructor, and get() joins the
 * two, so each call gives a fresh OnboardingState.
 */
package com.nx.android.appstate;

import com.nx.android.data.AppLocale;
import com.nx.android.data.PrefsStore;
import com.nx.android.domain.environment.EnvironmentSetup;
import com.nx.android.domain.environment.GuestProcessLauncher;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class OnboardingState_Factory implements Factory<OnboardingState> {
  private final Provider<PrefsStore> prefsProvider;

  private final Provider<EnvironmentSetup> envProvider;

  private final Provider<GuestProcessLauncher> guestLauncherProvider;

  private final Provider<AppLocale> localeProvider;

  private final Provider<EnvCheckState> envCheckProvider;

  private OnboardingState_Factory(Provider<PrefsStore> prefsProvider,
      Provider<EnvironmentSetup> envProvider, Provider<GuestProcessLauncher> guestLauncherProvider,
      Provider<AppLocale> localeProvider, Provider<EnvCheckState> envCheckProvider) {
    this.prefsProvider = prefsProvider;
    this.envProvider = envProvider;
    this.guestLauncherProvider = guestLauncherProvider;
    this.localeProvider = localeProvider;
    this.envCheckProvider = envCheckProvider;
  }

  /**
   * The EnvCheckState is resolved last, after prefs, environment setup, guest launcher and locale.
   * With unscoped bindings those four would be requested again while building it, giving it
   * separate objects.
   */
  @Override
  public OnboardingState get() {
    return newInstance(prefsProvider.get(), envProvider.get(), guestLauncherProvider.get(), localeProvider.get(), envCheckProvider.get());
  }

  public static OnboardingState_Factory create(Provider<PrefsStore> prefsProvider,
      Provider<EnvironmentSetup> envProvider, Provider<GuestProcessLauncher> guestLauncherProvider,
      Provider<AppLocale> localeProvider, Provider<EnvCheckState> envCheckProvider) {
    return new OnboardingState_Factory(prefsProvider, envProvider, guestLauncherProvider, localeProvider, envCheckProvider);
  }

  public static OnboardingState newInstance(PrefsStore prefs, EnvironmentSetup env,
      GuestProcessLauncher guestLauncher, AppLocale locale, EnvCheckState envCheck) {
    return new OnboardingState(prefs, env, guestLauncher, locale, envCheck);
  }
}
