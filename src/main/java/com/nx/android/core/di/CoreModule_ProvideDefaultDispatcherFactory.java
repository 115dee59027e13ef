/*
 * Supplies the default CoroutineDispatcher from CoreModule.provideDefaultDispatcher. get()
 * forwards to the static method, and create() returns one shared factory instance that needs no
 * inputs.
 */
package com.nx.android.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineDispatcher;

public final class CoreModule_ProvideDefaultDispatcherFactory implements Factory<CoroutineDispatcher> {
  @Override
  public CoroutineDispatcher get() {
    return provideDefaultDispatcher();
  }

  public static CoreModule_ProvideDefaultDispatcherFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineDispatcher provideDefaultDispatcher() {
    // The null check makes a missing dispatcher fail here, where it is provided, not later where
    // it is used.
    return Preconditions.checkNotNullFromProvides(CoreModule.INSTANCE.provideDefaultDispatcher());
  }

  /**
   * The holder's static field is set up on the first create() call, and every later call returns
   * that same object.
   */
  private static final class InstanceHolder {
    static final CoreModule_ProvideDefaultDispatcherFactory INSTANCE = new CoreModule_ProvideDefaultDispatcherFactory();
  }
}
