/*
 * Assembles BuildsViewModel from eight dependencies: library, port and environment-check state,
 * the build session repository, a GameInspector, a PrefsStore, an application Context and
 * AppPaths. create() only stores the eight providers. get() resolves every one of them at call
 * time and passes them by position to newInstance, which calls the constructor, so each call
 * yields a new view model. The provider fields, the create() parameters and the newInstance
 * parameters all share one order, and that order must match the constructor.
 */
package com.nx.android.feature.builds;

import android.content.Context;

import com.nx.android.appstate.EnvCheckState;
import com.nx.android.appstate.LibraryState;
import com.nx.android.appstate.PortState;
import com.nx.android.core.storage.AppPaths;
import com.nx.android.data.PrefsStore;
import com.nx.android.data.porting.BuildSessionRepository;
import com.nx.android.domain.GameInspector;

import dagger.internal.Factory;
import dagger.internal.Provider;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class BuildsViewModel_Factory implements Factory<BuildsViewModel> {
  private final Provider<LibraryState> libraryProvider;

  private final Provider<PortState> portProvider;

  private final Provider<BuildSessionRepository> sessionsProvider;

  private final Provider<GameInspector> inspectorProvider;

  private final Provider<PrefsStore> prefsProvider;

  private final Provider<EnvCheckState> envCheckProvider;

  private final Provider<Context> appProvider;

  private final Provider<AppPaths> pathsProvider;

  // The constructor is private, so instances come only through create(), which keeps the provider
  // order in one place.
  private BuildsViewModel_Factory(Provider<LibraryState> libraryProvider,
      Provider<PortState> portProvider, Provider<BuildSessionRepository> sessionsProvider,
      Provider<GameInspector> inspectorProvider, Provider<PrefsStore> prefsProvider,
      Provider<EnvCheckState> envCheckProvider, Provider<Context> appProvider,
      Provider<AppPaths> pathsProvider) {
    this.libraryProvider = libraryProvider;
    this.portProvider = portProvider;
    this.sessionsProvider = sessionsProvider;
    this.inspectorProvider = inspectorProvider;
    this.prefsProvider = prefsProvider;
    this.envCheckProvider = envCheckProvider;
    this.appProvider = appProvider;
    this.pathsProvider = pathsProvider;
  }

  @Override
  public BuildsViewModel get() {
    // All eight providers are queried on each call, left to right, whether or not the view model
    // later uses every dependency. An exception from any provider propagates and no view model is
    // built.
    return newInstance(libraryProvider.get(), portProvider.get(), sessionsProvider.get(), inspectorProvider.get(), prefsProvider.get(), envCheckProvider.get(), appProvider.get(), pathsProvider.get());
  }

  public static BuildsViewModel_Factory create(Provider<LibraryState> libraryProvider,
      Provider<PortState> portProvider, Provider<BuildSessionRepository> sessionsProvider,
      Provider<GameInspector> inspectorProvider, Provider<PrefsStore> prefsProvider,
      Provider<EnvCheckState> envCheckProvider, Provider<Context> appProvider,
      Provider<AppPaths> pathsProvider) {
    return new BuildsViewModel_Factory(libraryProvider, portProvider, sessionsProvider, inspectorProvider, prefsProvider, envCheckProvider, appProvider, pathsProvider);
  }

  // The eight parameter types are all distinct, so passing arguments in the wrong order fails to
  // compile instead of wiring the wrong dependency.
  public static BuildsViewModel newInstance(LibraryState libraries, PortState portState,
      BuildSessionRepository sessions, GameInspector inspector, PrefsStore prefs,
      EnvCheckState envCheck, Context appContext, AppPaths paths) {
    return new BuildsViewModel(libraries, portState, sessions, inspector, prefs, envCheck, appContext, paths);
  }
}
