/*
 * Supplies the Clock binding by passing a SystemClock from its provider into
 * CoreModule.provideClock. Code asking for Clock therefore receives whatever that module method
 * returns for the system implementation.
 */
package com.nx.android.core.di;

import com.nx.android.core.common.Clock;
import com.nx.android.core.common.SystemClock;

import dagger.internal.Factory;
import dagger.internal.Preconditions;
import dagger.internal.Provider;

public final class CoreModule_ProvideClockFactory implements Factory<Clock> {
  /**
   * This provider is read again on every get(), so whether the SystemClock is shared depends on
   * the provider passed to create().
   */
  private final Provider<SystemClock> clockProvider;

  private CoreModule_ProvideClockFactory(Provider<SystemClock> clockProvider) {
    this.clockProvider = clockProvider;
  }

  @Override
  public Clock get() {
    return provideClock(clockProvider.get());
  }

  public static CoreModule_ProvideClockFactory create(Provider<SystemClock> clockProvider) {
    return new CoreModule_ProvideClockFactory(clockProvider);
  }

  public static Clock provideClock(SystemClock clock) {
    // A null from the module method is rejected here instead of being handed on as a Clock.
    return Preconditions.checkNotNullFromProvides(CoreModule.INSTANCE.provideClock(clock));
  }
}
