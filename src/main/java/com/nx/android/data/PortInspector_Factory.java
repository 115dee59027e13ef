/*
 * Produces PortInspector instances that wrap a GuestProcessLauncher. The launcher is read from its
 * provider at each get() call, and the static newInstance covers callers that already have one.
 */
package com.nx.android.data;

import com.nx.android.domain.environment.GuestProcessLauncher;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class PortInspector_Factory implements Factory<PortInspector> {
  private final Provider<GuestProcessLauncher> launcherProvider;

  private PortInspector_Factory(Provider<GuestProcessLauncher> launcherProvider) {
    this.launcherProvider = launcherProvider;
  }

  @Override
  public PortInspector get() {
    // The factory keeps no reference to a built PortInspector, so repeated get() calls yield
    // separate objects.
    return newInstance(launcherProvider.get());
  }

  public static PortInspector_Factory create(Provider<GuestProcessLauncher> launcherProvider) {
    return new PortInspector_Factory(launcherProvider);
  }

  public static PortInspector newInstance(GuestProcessLauncher launcher) {
    return new PortInspector(launcher);
  }
}
