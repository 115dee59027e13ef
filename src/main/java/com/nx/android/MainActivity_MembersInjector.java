/*
 * Fills fifteen dependency fields of a MainActivity, taking each value from a Dagger Provider. The
 * static create method builds an injector that holds one provider per dependency. Later,
 * injectMembers asks every provider for a value and passes it to the matching static setter, which
 * writes the value straight into the activity's field. The setters are public and static, so other
 * code can call one of them to set a single field without touching the rest.
 */
package com.nx.android;

import com.nx.android.appstate.EnvCheckState;
import com.nx.android.appstate.LibraryOperationCoordinator;
import com.nx.android.appstate.LibraryState;
import com.nx.android.appstate.OnboardingState;
import com.nx.android.appstate.PlayerState;
import com.nx.android.appstate.PortState;
import com.nx.android.appstate.UpdateState;
import com.nx.android.appstate.porting.PortCompletionCoordinator;
import com.nx.android.core.storage.AppPaths;
import com.nx.android.data.AppLocale;
import com.nx.android.data.PrefsStore;
import com.nx.android.data.firmware.FirmwareRepository;
import com.nx.android.data.porting.BuildSessionRepository;
import com.nx.android.domain.drivers.DriverRepository;
import com.nx.android.domain.environment.EnvironmentSetup;

import dagger.MembersInjector;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava",
    "cast"
})
public final class MainActivity_MembersInjector implements MembersInjector<MainActivity> {
  // Each provider is asked for a value on every injectMembers call, so whether two activities
  // share an instance depends on the provider and not on this class.
  private final Provider<PortCompletionCoordinator> portCompletionCoordinatorProvider;

  private final Provider<AppLocale> localeProvider;

  private final Provider<PrefsStore> prefsProvider;

  private final Provider<LibraryState> libraryProvider;

  private final Provider<PlayerState> playerProvider;

  private final Provider<LibraryOperationCoordinator> operationsProvider;

  private final Provider<PortState> portProvider;

  private final Provider<BuildSessionRepository> buildSessionsProvider;

  private final Provider<AppPaths> pathsProvider;

  private final Provider<OnboardingState> onboardingProvider;

  private final Provider<EnvironmentSetup> environmentSetupProvider;

  private final Provider<DriverRepository> driversProvider;

  private final Provider<FirmwareRepository> firmwareRepoProvider;

  private final Provider<EnvCheckState> envCheckProvider;

  private final Provider<UpdateState> updateProvider;

  // The constructor is private, so create is the only way to get an instance. It only stores the
  // providers and calls no get, so nothing is resolved until injectMembers runs.
  private MainActivity_MembersInjector(
      Provider<PortCompletionCoordinator> portCompletionCoordinatorProvider,
      Provider<AppLocale> localeProvider, Provider<PrefsStore> prefsProvider,
      Provider<LibraryState> libraryProvider, Provider<PlayerState> playerProvider,
      Provider<LibraryOperationCoordinator> operationsProvider,
      Provider<PortState> portProvider, Provider<BuildSessionRepository> buildSessionsProvider,
      Provider<AppPaths> pathsProvider, Provider<OnboardingState> onboardingProvider,
      Provider<EnvironmentSetup> environmentSetupProvider,
      Provider<DriverRepository> driversProvider,
      Provider<FirmwareRepository> firmwareRepoProvider,
      Provider<EnvCheckState> envCheckProvider, Provider<UpdateState> updateProvider) {
    this.portCompletionCoordinatorProvider = portCompletionCoordinatorProvider;
    this.localeProvider = localeProvider;
    this.prefsProvider = prefsProvider;
    this.libraryProvider = libraryProvider;
    this.playerProvider = playerProvider;
    this.operationsProvider = operationsProvider;
    this.portProvider = portProvider;
    this.buildSessionsProvider = buildSessionsProvider;
    this.pathsProvider = pathsProvider;
    this.onboardingProvider = onboardingProvider;
    this.environmentSetupProvider = environmentSetupProvider;
    this.driversProvider = driversProvider;
    this.firmwareRepoProvider = firmwareRepoProvider;
    this.envCheckProvider = envCheckProvider;
    this.updateProvider = updateProvider;
  }

  // Resolves and assigns the fields one by one, in the order written below. If a provider's get
  // throws partway through, the fields already assigned stay set and the later ones keep whatever
  // value they had. Calling injectMembers again on the same activity asks every provider again and
  // overwrites all fifteen fields.
  @Override
  public void injectMembers(MainActivity instance) {
    injectPortCompletionCoordinator(instance, portCompletionCoordinatorProvider.get());
    injectLocale(instance, localeProvider.get());
    injectPrefs(instance, prefsProvider.get());
    injectLibrary(instance, libraryProvider.get());
    injectPlayer(instance, playerProvider.get());
    injectOperations(instance, operationsProvider.get());
    injectPort(instance, portProvider.get());
    injectBuildSessions(instance, buildSessionsProvider.get());
    injectPaths(instance, pathsProvider.get());
    injectOnboarding(instance, onboardingProvider.get());
    injectEnvironmentSetup(instance, environmentSetupProvider.get());
    injectDrivers(instance, driversProvider.get());
    injectFirmwareRepo(instance, firmwareRepoProvider.get());
    injectEnvCheck(instance, envCheckProvider.get());
    injectUpdate(instance, updateProvider.get());
  }

  // The parameter order must match the constructor's. Because every parameter has a different
  // Provider type, the compiler catches any swapped argument.
  public static MembersInjector<MainActivity> create(
      Provider<PortCompletionCoordinator> portCompletionCoordinatorProvider,
      Provider<AppLocale> localeProvider, Provider<PrefsStore> prefsProvider,
      Provider<LibraryState> libraryProvider, Provider<PlayerState> playerProvider,
      Provider<LibraryOperationCoordinator> operationsProvider,
      Provider<PortState> portProvider, Provider<BuildSessionRepository> buildSessionsProvider,
      Provider<AppPaths> pathsProvider, Provider<OnboardingState> onboardingProvider,
      Provider<EnvironmentSetup> environmentSetupProvider,
      Provider<DriverRepository> driversProvider,
      Provider<FirmwareRepository> firmwareRepoProvider,
      Provider<EnvCheckState> envCheckProvider, Provider<UpdateState> updateProvider) {
    return new MainActivity_MembersInjector(portCompletionCoordinatorProvider, localeProvider, prefsProvider, libraryProvider, playerProvider, operationsProvider, portProvider, buildSessionsProvider, pathsProvider, onboardingProvider, environmentSetupProvider, driversProvider, firmwareRepoProvider, envCheckProvider, updateProvider);
  }

  // Each setter below assigns the activity's field directly and does no checking, so a null value
  // is stored as it is. These assignments only compile while MainActivity keeps the fields visible
  // inside this package, so making one private or renaming it breaks the matching setter.
  public static void injectPortCompletionCoordinator(MainActivity instance,
      PortCompletionCoordinator portCompletionCoordinator) {
    instance.portCompletionCoordinator = portCompletionCoordinator;
  }

  public static void injectLocale(MainActivity instance, AppLocale locale) {
    instance.locale = locale;
  }

  public static void injectPrefs(MainActivity instance, PrefsStore prefs) {
    instance.prefs = prefs;
  }

  public static void injectLibrary(MainActivity instance, LibraryState library) {
    instance.library = library;
  }

  public static void injectPlayer(MainActivity instance, PlayerState player) {
    instance.player = player;
  }

  // Stores the LibraryOperationCoordinator under the field name operations; the field name differs
  // from the type name, so a search by type will not find it.
  public static void injectOperations(MainActivity instance,
      LibraryOperationCoordinator operations) {
    instance.operations = operations;
  }

  public static void injectPort(MainActivity instance, PortState port) {
    instance.port = port;
  }

  public static void injectBuildSessions(MainActivity instance,
      BuildSessionRepository buildSessions) {
    instance.buildSessions = buildSessions;
  }

  public static void injectPaths(MainActivity instance, AppPaths paths) {
    instance.paths = paths;
  }

  public static void injectOnboarding(MainActivity instance, OnboardingState onboarding) {
    instance.onboarding = onboarding;
  }

  public static void injectEnvironmentSetup(MainActivity instance,
      EnvironmentSetup environmentSetup) {
    instance.environmentSetup = environmentSetup;
  }

  public static void injectDrivers(MainActivity instance, DriverRepository drivers) {
    instance.drivers = drivers;
  }

  // The parameter and field are named firmwareRepo, while the provider field is
  // firmwareRepoProvider; the three names must stay in step with each other.
  public static void injectFirmwareRepo(MainActivity instance, FirmwareRepository firmwareRepo) {
    instance.firmwareRepo = firmwareRepo;
  }

  public static void injectEnvCheck(MainActivity instance, EnvCheckState envCheck) {
    instance.envCheck = envCheck;
  }

  // This is the last field set by injectMembers, so a provider failure anywhere earlier in the
  // sequence leaves this field unassigned.
  public static void injectUpdate(MainActivity instance, UpdateState update) {
    instance.update = update;
  }
}
