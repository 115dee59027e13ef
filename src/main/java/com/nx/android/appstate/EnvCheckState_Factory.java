/*
 * Builds EnvCheckState objects by holding one provider per constructor argument and resolving them
 * only when get() is called. The constructor is private, so create() is the only way to obtain the
 * factory. newInstance() performs the construction itself and can also be called directly with
 * ready-made arguments. Each get() call asks all six providers for a value and passes them
 * positionally, so each call produces a separate EnvCheckState.
 */
package com.nx.android.appstate;

import android.content.Context;

import com.nx.android.core.storage.AppPaths;
import com.nx.android.data.AppLocale;
import com.nx.android.data.PrefsStore;
import com.nx.android.domain.environment.EnvironmentSetup;
import com.nx.android.domain.environment.GuestProcessLauncher;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class EnvCheckState_Factory implements Factory<EnvCheckState> {
  private final Provider<EnvironmentSetup> envProvider;

  private final Provider<GuestProcessLauncher> guestLauncherProvider;

  private final Provider<PrefsStore> prefsProvider;

  private final Provider<AppLocale> localeProvider;

  private final Provider<AppPaths> pathsProvider;

  private final Provider<Context> appProvider;

  private EnvCheckState_Factory(Provider<EnvironmentSetup> envProvider,
      Provider<GuestProcessLauncher> guestLauncherProvider, Provider<PrefsStore> prefsProvider,
      Provider<AppLocale> localeProvider, Provider<AppPaths> pathsProvider,
      Provider<Context> appProvider) {
    this.envProvider = envProvider;
    this.guestLauncherProvider = guestLauncherProvider;
    this.prefsProvider = prefsProvider;
    this.localeProvider = localeProvider;
    this.pathsProvider = pathsProvider;
    this.appProvider = appProvider;
  }

  /**
   * Providers are queried in constructor-argument order: environment setup, guest launcher, prefs,
   * locale, paths, then the Context. Whether a provider hands back a shared or a fresh object is
   * decided by its own binding, not here.
   */
  @Override
  public EnvCheckState get() {
    return newInstance(envProvider.get(), guestLauncherProvider.get(), prefsProvider.get(), localeProvider.get(), pathsProvider.get(), appProvider.get());
  }

  public static EnvCheckState_Factory create(Provider<EnvironmentSetup> envProvider,
      Provider<GuestProcessLauncher> guestLauncherProvider, Provider<PrefsStore> prefsProvider,
      Provider<AppLocale> localeProvider, Provider<AppPaths> pathsProvider,
      Provider<Context> appProvider) {
    return new EnvCheckState_Factory(envProvider, guestLauncherProvider, prefsProvider, localeProvider, pathsProvider, appProvider);
  }

  public static EnvCheckState newInstance(EnvironmentSetup env, GuestProcessLauncher guestLauncher,
      PrefsStore prefs, AppLocale locale, AppPaths paths, Context app) {
    return new EnvCheckState(env, guestLauncher, prefs, locale, paths, app);
  }
}
