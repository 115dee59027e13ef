/*
 * Supplies the application-wide CoroutineScope by delegating to the CoreModule singleton. Both
 * get() and the static provideApplicationScope() take that same path, and create() returns one
 * shared, stateless factory instance.
 */
package com.nx.android.core.di;

import dagger.internal.Factory;
import dagger.internal.Preconditions;

import kotlinx.coroutines.CoroutineScope;

public final class CoreModule_ProvideApplicationScopeFactory implements Factory<CoroutineScope> {
  @Override
  public CoroutineScope get() {
    return provideApplicationScope();
  }

  public static CoreModule_ProvideApplicationScopeFactory create() {
    return InstanceHolder.INSTANCE;
  }

  public static CoroutineScope provideApplicationScope() {
    // checkNotNullFromProvides throws if the module method returns null, so callers never get a
    // null scope.
    return Preconditions.checkNotNullFromProvides(CoreModule.INSTANCE.provideApplicationScope());
  }

  /**
   * The holder class builds the single factory lazily, when create() first touches it, and relies
   * on JVM class initialisation to do this once.
   */
  private static final class InstanceHolder {
    static final CoreModule_ProvideApplicationScopeFactory INSTANCE = new CoreModule_ProvideApplicationScopeFactory();
  }
}
