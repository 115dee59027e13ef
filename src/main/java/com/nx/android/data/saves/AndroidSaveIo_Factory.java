/*
 * Creates AndroidSaveIo from an injected Context. create() only wraps the provider, while get()
 * reads the Context provider on each call and passes the result to newInstance, which builds a new
 * AndroidSaveIo every time.
 */
package com.nx.android.data.saves;

import android.content.Context;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class AndroidSaveIo_Factory implements Factory<AndroidSaveIo> {
  private final Provider<Context> contextProvider;

  private AndroidSaveIo_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidSaveIo get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidSaveIo_Factory create(Provider<Context> contextProvider) {
    return new AndroidSaveIo_Factory(contextProvider);
  }

  public static AndroidSaveIo newInstance(Context context) {
    return new AndroidSaveIo(context);
  }
}
