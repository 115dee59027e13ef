/*
 * Produces RuntimeCompiler instances, each given a GuestProcessLauncher obtained from the stored
 * provider. create() makes a new factory per call instead of a shared holder, because each factory
 * keeps its own launcher provider.
 */
package com.nx.android.data;

import com.nx.android.domain.environment.GuestProcessLauncher;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class RuntimeCompiler_Factory implements Factory<RuntimeCompiler> {
  private final Provider<GuestProcessLauncher> guestLauncherProvider;

  private RuntimeCompiler_Factory(Provider<GuestProcessLauncher> guestLauncherProvider) {
    this.guestLauncherProvider = guestLauncherProvider;
  }

  @Override
  public RuntimeCompiler get() {
    // The launcher provider is queried once per RuntimeCompiler built, not once per factory.
    return newInstance(guestLauncherProvider.get());
  }

  public static RuntimeCompiler_Factory create(
      Provider<GuestProcessLauncher> guestLauncherProvider) {
    return new RuntimeCompiler_Factory(guestLauncherProvider);
  }

  /**
   * No null check is applied, so the launcher is passed unchanged into the constructor.
   */
  public static RuntimeCompiler newInstance(GuestProcessLauncher guestLauncher) {
    return new RuntimeCompiler(guestLauncher);
  }
}
