/*
 * Builds an AppLocale from a Context and a PrefsStore, both read from their providers on each
 * get(). newInstance is the static path for callers that already hold both values.
 */
package com.nx.android.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class AppLocale_Factory implements Factory<AppLocale> {
  private final Provider<Context> baseProvider;

  private final Provider<PrefsStore> prefsProvider;

  private AppLocale_Factory(Provider<Context> baseProvider, Provider<PrefsStore> prefsProvider) {
    this.baseProvider = baseProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public AppLocale get() {
    // Each call constructs a new AppLocale. The base context is fetched before prefs, matching the
    // constructor's argument order.
    return newInstance(baseProvider.get(), prefsProvider.get());
  }

  public static AppLocale_Factory create(Provider<Context> baseProvider,
      Provider<PrefsStore> prefsProvider) {
    return new AppLocale_Factory(baseProvider, prefsProvider);
  }

  /**
   * newInstance does no null checks, so whatever values arrive are passed straight to the
   * constructor.
   */
  public static AppLocale newInstance(Context base, PrefsStore prefs) {
    return new AppLocale(base, prefs);
  }
}
