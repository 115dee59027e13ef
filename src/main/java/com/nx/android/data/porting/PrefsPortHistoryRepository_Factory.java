/*
 * Builds PrefsPortHistoryRepository from a single PrefsStore provider. create() captures the
 * provider, and get() resolves it on each call and forwards it to newInstance, which constructs a
 * new repository each time.
 */
package com.nx.android.data.porting;

import com.nx.android.data.PrefsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class PrefsPortHistoryRepository_Factory implements Factory<PrefsPortHistoryRepository> {
  private final Provider<PrefsStore> prefsProvider;

  private PrefsPortHistoryRepository_Factory(Provider<PrefsStore> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public PrefsPortHistoryRepository get() {
    // The PrefsStore is fetched here rather than in the constructor, so the provider is not
    // touched until an instance is first requested.
    return newInstance(prefsProvider.get());
  }

  public static PrefsPortHistoryRepository_Factory create(Provider<PrefsStore> prefsProvider) {
    return new PrefsPortHistoryRepository_Factory(prefsProvider);
  }

  public static PrefsPortHistoryRepository newInstance(PrefsStore prefs) {
    return new PrefsPortHistoryRepository(prefs);
  }
}
