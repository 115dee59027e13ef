/*
 * Injects seven dependencies into a PortService by writing its fields directly. create stores one
 * provider per dependency. injectMembers then calls get on each provider in a fixed order and
 * passes each value to the matching static setter.
 */
package com.nx.android;

import com.nx.android.appstate.LibraryOperationCoordinator;
import com.nx.android.appstate.PortState;
import com.nx.android.appstate.porting.PortCompletionCoordinator;
import com.nx.android.core.storage.AppPaths;
import com.nx.android.data.AppLocale;
import com.nx.android.domain.environment.EnvironmentSetup;
import com.nx.android.domain.environment.GuestProcessLauncher;

import dagger.MembersInjector;
import dagger.internal.Provider;

public final class PortService_MembersInjector implements MembersInjector<PortService> {
  /**
   * Providers, not values, are held, so each injectMembers call asks them again; whether a call
   * returns a new or a shared object depends on how the binding is scoped.
   */
  private final Provider<LibraryOperationCoordinator> operationsProvider;

  private final Provider<PortState> portProvider;

  private final Provider<AppLocale> localeProvider;

  private final Provider<EnvironmentSetup> environmentSetupProvider;

  private final Provider<GuestProcessLauncher> guestLauncherProvider;

  private final Provider<PortCompletionCoordinator> completionCoordinatorProvider;

  private final Provider<AppPaths> pathsProvider;

  /**
   * Private; create is the only way to build one.
   */
  private PortService_MembersInjector(Provider<LibraryOperationCoordinator> operationsProvider,
      Provider<PortState> portProvider, Provider<AppLocale> localeProvider,
      Provider<EnvironmentSetup> environmentSetupProvider,
      Provider<GuestProcessLauncher> guestLauncherProvider,
      Provider<PortCompletionCoordinator> completionCoordinatorProvider,
      Provider<AppPaths> pathsProvider) {
    this.operationsProvider = operationsProvider;
    this.portProvider = portProvider;
    this.localeProvider = localeProvider;
    this.environmentSetupProvider = environmentSetupProvider;
    this.guestLauncherProvider = guestLauncherProvider;
    this.completionCoordinatorProvider = completionCoordinatorProvider;
    this.pathsProvider = pathsProvider;
  }

  @Override
  public void injectMembers(PortService instance) {
    // Each get may build part of the graph first. If one throws, the fields set before it stay set
    // and the later ones stay unset.
    injectOperations(instance, operationsProvider.get());
    injectPort(instance, portProvider.get());
    injectLocale(instance, localeProvider.get());
    injectEnvironmentSetup(instance, environmentSetupProvider.get());
    injectGuestLauncher(instance, guestLauncherProvider.get());
    injectCompletionCoordinator(instance, completionCoordinatorProvider.get());
    injectPaths(instance, pathsProvider.get());
  }

  /**
   * Arguments follow the same order as the fields and the calls in injectMembers.
   */
  public static MembersInjector<PortService> create(
      Provider<LibraryOperationCoordinator> operationsProvider, Provider<PortState> portProvider,
      Provider<AppLocale> localeProvider, Provider<EnvironmentSetup> environmentSetupProvider,
      Provider<GuestProcessLauncher> guestLauncherProvider,
      Provider<PortCompletionCoordinator> completionCoordinatorProvider,
      Provider<AppPaths> pathsProvider) {
    return new PortService_MembersInjector(operationsProvider, portProvider, localeProvider, environmentSetupProvider, guestLauncherProvider, completionCoordinatorProvider, pathsProvider);
  }

  /**
   * Each setter assigns a PortService field directly, so those fields cannot be private, and a
   * null argument is stored unchanged. The setters can also be called alone to set one field
   * without a provider.
   */
  public static void injectOperations(PortService instance,
      LibraryOperationCoordinator operations) {
    instance.operations = operations;
  }

  public static void injectPort(PortService instance, PortState port) {
    instance.port = port;
  }

  public static void injectLocale(PortService instance, AppLocale locale) {
    instance.locale = locale;
  }

  public static void injectEnvironmentSetup(PortService instance,
      EnvironmentSetup environmentSetup) {
    instance.environmentSetup = environmentSetup;
  }

  public static void injectGuestLauncher(PortService instance, GuestProcessLauncher guestLauncher) {
    instance.guestLauncher = guestLauncher;
  }

  public static void injectCompletionCoordinator(PortService instance,
      PortCompletionCoordinator completionCoordinator) {
    instance.completionCoordinator = completionCoordinator;
  }

  public static void injectPaths(PortService instance, AppPaths paths) {
    instance.paths = paths;
  }
}
