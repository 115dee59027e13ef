/*
 * Supplies the IO CoroutineDispatcher from CoreModule.provideIoDispatcher. It has no dependencies,
 * so create() always returns the same lazily built instance, and get() simply calls the static
 * provider method.
 */
package com.nx.android.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

public final class CoreModule_ProvideIoDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideIoDispatcher();
  }

  public static CoreModule_ProvideIoDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideIoDispatcher() {
    // checkNotNullFromProvides throws if the module yields null, so consumers of this binding
    // never see a null dispatcher.
    return Preconditions.checkNotNullFromProvides(CoreModule.INSTANCE.provideIoDispatcher());
  }

  private static final class InstanceHolder {
    static final CoreModule_ProvideIoDispatcherFactory INSTANCE = new CoreModule_ProvideIoDispatcherFactory();
  }
}
