/*
 * Fills the application's locale field. injectMembers fetches one AppLocale from the provider per
 * call and hands it to the static setter, which writes the field directly.
 */
package com.nx.android;

import com.nx.android.data.AppLocale;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class NxApp_MembersInjector implements MembersInjector<NxApp> {
  private final Provider<AppLocale> localeProvider;

  private NxApp_MembersInjector(Provider<AppLocale> localeProvider) {
    this.localeProvider = localeProvider;
  }

  @Override
  public void injectMembers(NxApp instance) {
    injectLocale(instance, localeProvider.get());
  }

  public static MembersInjector<NxApp> create(Provider<AppLocale> localeProvider) {
    return new NxApp_MembersInjector(localeProvider);
  }

  public static void injectLocale(NxApp instance, AppLocale locale) {
    // A direct field write, so locale cannot be private in NxApp.
    instance.locale = locale;
  }
}
