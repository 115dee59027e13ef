/*
 * Constructs FirmwareRepository from a Context and the shared-preferences wrapper PrefsStore.
 * get() reads both providers in that order and passes the results to newInstance, which calls the
 * constructor without caching anything.
 */
package com.nx.android.data.firmware;

import android.content.Context;

import com.nx.android.data.PrefsStore;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class FirmwareRepository_Factory implements Factory<FirmwareRepository> {
  private final Provider<Context> ctxProvider;

  private final Provider<PrefsStore> prefsProvider;

  private FirmwareRepository_Factory(Provider<Context> ctxProvider,
      Provider<PrefsStore> prefsProvider) {
    this.ctxProvider = ctxProvider;
    this.prefsProvider = prefsProvider;
  }

  @Override
  public FirmwareRepository get() {
    // Each call yields a new FirmwareRepository. The PrefsStore it receives depends on how
    // prefsProvider was supplied.
    return newInstance(ctxProvider.get(), prefsProvider.get());
  }

  public static FirmwareRepository_Factory create(Provider<Context> ctxProvider,
      Provider<PrefsStore> prefsProvider) {
    return new FirmwareRepository_Factory(ctxProvider, prefsProvider);
  }

  /**
   * Neither argument is checked for null before construction.
   */
  public static FirmwareRepository newInstance(Context ctx, PrefsStore prefs) {
    return new FirmwareRepository(ctx, prefs);
  }
}
