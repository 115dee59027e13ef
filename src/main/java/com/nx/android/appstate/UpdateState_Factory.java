/*
 * Creates UpdateState from a Context provider alone. create() stores the provider, and each get()
 * asks it for a Context and hands that to newInstance(), which constructs a new UpdateState.
 */
package com.nx.android.appstate;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UpdateState_Factory implements Factory<UpdateState> {
  private final Provider<Context> contextProvider;

  private UpdateState_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public UpdateState get() {
    return newInstance(contextProvider.get());
  }

  public static UpdateState_Factory create(Provider<Context> contextProvider) {
    return new UpdateState_Factory(contextProvider);
  }

  public static UpdateState newInstance(Context context) {
    return new UpdateState(context);
  }
}
