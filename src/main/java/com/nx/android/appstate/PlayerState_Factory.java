/*
 * Builds PlayerState from a single PrefsStore provider. create() stores the provider, and each
 * get() resolves it and passes the result to newInstance(), which constructs a new PlayerState.
 */
package com.nx.android.appstate;

import com.nx.android.data.PrefsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PlayerState_Factory implements Factory<PlayerState> {
  private final Provider<PrefsStore> prefsProvider;

  private PlayerState_Factory(Provider<PrefsStore> prefsProvider) {
    this.prefsProvider = prefsProvider;
  }

  @Override
  public PlayerState get() {
    return newInstance(prefsProvider.get());
  }

  public static PlayerState_Factory create(Provider<PrefsStore> prefsProvider) {
    return new PlayerState_Factory(prefsProvider);
  }

  public static PlayerState newInstance(PrefsStore prefs) {
    return new PlayerState(prefs);
  }
}
