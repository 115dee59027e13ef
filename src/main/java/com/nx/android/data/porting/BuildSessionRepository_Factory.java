/*
 * Supplies BuildSessionRepository objects for Dagger from three providers: an Android Context, a
 * PrefsStore and a PortHistoryRepository passed on as the legacy argument. create() stores the
 * providers, and get() resolves all three at call time and hands them to newInstance. newInstance
 * is the one place the constructor is called, so a change to its parameters needs matching changes
 * in both static methods.
 */
package com.nx.android.data.porting;

import android.content.Context;

import com.nx.android.data.PrefsStore;
import com.nx.android.domain.porting.PortHistoryRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BuildSessionRepository_Factory implements Factory<BuildSessionRepository> {
  private final Provider<Context> contextProvider;

  private final Provider<PrefsStore> prefsProvider;

  private final Provider<PortHistoryRepository> legacyProvider;

  private BuildSessionRepository_Factory(Provider<Context> contextProvider,
      Provider<PrefsStore> prefsProvider, Provider<PortHistoryRepository> legacyProvider) {
    this.contextProvider = contextProvider;
    this.prefsProvider = prefsProvider;
    this.legacyProvider = legacyProvider;
  }

  @Override
  public BuildSessionRepository get() {
    // Nothing is cached here, so every get() returns a new repository built from whatever the
    // providers give at that moment.
    return newInstance(contextProvider.get(), prefsProvider.get(), legacyProvider.get());
  }

  public static BuildSessionRepository_Factory create(Provider<Context> contextProvider,
      Provider<PrefsStore> prefsProvider, Provider<PortHistoryRepository> legacyProvider) {
    return new BuildSessionRepository_Factory(contextProvider, prefsProvider, legacyProvider);
  }

  public static BuildSessionRepository newInstance(Context context, PrefsStore prefs,
      PortHistoryRepository legacy) {
    return new BuildSessionRepository(context, prefs, legacy);
  }
}
