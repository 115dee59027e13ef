/*
 * Creates PortState from providers for PrefsStore, AppLocale and BuildSessionRepository, resolved
 * only when get() is invoked. create() holds the providers, newInstance() calls the constructor,
 * and each get() returns a new PortState. Other factories here take a Provider<PortState>, and
 * whatever object backs that provider decides whether they share one PortState or each receive
 * their own.
 */
package com.nx.android.appstate;

import com.nx.android.data.AppLocale;
import com.nx.android.data.PrefsStore;
import com.nx.android.data.porting.BuildSessionRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PortState_Factory implements Factory<PortState> {
  private final Provider<PrefsStore> prefsProvider;

  private final Provider<AppLocale> localeProvider;

  private final Provider<BuildSessionRepository> sessionsProvider;

  private PortState_Factory(Provider<PrefsStore> prefsProvider, Provider<AppLocale> localeProvider,
      Provider<BuildSessionRepository> sessionsProvider) {
    this.prefsProvider = prefsProvider;
    this.localeProvider = localeProvider;
    this.sessionsProvider = sessionsProvider;
  }

  @Override
  public PortState get() {
    return newInstance(prefsProvider.get(), localeProvider.get(), sessionsProvider.get());
  }

  public static PortState_Factory create(Provider<PrefsStore> prefsProvider,
      Provider<AppLocale> localeProvider, Provider<BuildSessionRepository> sessionsProvider) {
    return new PortState_Factory(prefsProvider, localeProvider, sessionsProvider);
  }

  public static PortState newInstance(PrefsStore prefs, AppLocale locale,
      BuildSessionRepository sessions) {
    return new PortState(prefs, locale, sessions);
  }
}
