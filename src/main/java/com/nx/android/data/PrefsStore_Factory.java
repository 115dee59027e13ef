/*
 * Builds PrefsStore from a Context supplied by the injected provider. Each get() reads the
 * provider and constructs a new store.
 */
package com.nx.android.data;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PrefsStore_Factory implements Factory<PrefsStore> {
  private final Provider<Context> ctxProvider;

  private PrefsStore_Factory(Provider<Context> ctxProvider) {
    this.ctxProvider = ctxProvider;
  }

  @Override
  public PrefsStore get() {
    // Repeated calls produce distinct PrefsStore objects unless the factory is wrapped by a
    // caching provider elsewhere.
    return newInstance(ctxProvider.get());
  }

  public static PrefsStore_Factory create(Provider<Context> ctxProvider) {
    return new PrefsStore_Factory(ctxProvider);
  }

  public static PrefsStore newInstance(Context ctx) {
    return new PrefsStore(ctx);
  }
}
