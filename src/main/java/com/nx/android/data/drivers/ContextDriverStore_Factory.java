/*
 * Creates ContextDriverStore objects from a Context. The context provider is held by the factory
 * and read at every get(), and newInstance builds directly from a given context.
 */
package com.nx.android.data.drivers;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class ContextDriverStore_Factory implements Factory<ContextDriverStore> {
  private final Provider<Context> contextProvider;

  private ContextDriverStore_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public ContextDriverStore get() {
    // Each get() returns a new ContextDriverStore built from whatever context the provider yields
    // then.
    return newInstance(contextProvider.get());
  }

  public static ContextDriverStore_Factory create(Provider<Context> contextProvider) {
    return new ContextDriverStore_Factory(contextProvider);
  }

  public static ContextDriverStore newInstance(Context context) {
    return new ContextDriverStore(context);
  }
}
