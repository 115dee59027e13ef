/*
 * Creates AndroidSavePlatform from a Context provider. create() stores the provider without
 * resolving it, and each get() fetches the Context and calls newInstance, so every request yields
 * a separate AndroidSavePlatform.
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
public final class AndroidSavePlatform_Factory implements Factory<AndroidSavePlatform> {
  private final Provider<Context> contextProvider;

  private AndroidSavePlatform_Factory(Provider<Context> contextProvider) {
    this.contextProvider = contextProvider;
  }

  @Override
  public AndroidSavePlatform get() {
    return newInstance(contextProvider.get());
  }

  public static AndroidSavePlatform_Factory create(Provider<Context> contextProvider) {
    return new AndroidSavePlatform_Factory(contextProvider);
  }

  // Code that already holds a Context can call this directly and skip the provider.
  public static AndroidSavePlatform newInstance(Context context) {
    return new AndroidSavePlatform(context);
  }
}
