/*
 * Registers EnvironmentCheckViewModel with Hilt by its class in two maps. BindsModule adds the
 * view model to the ViewModelComponent's map, typed as ViewModel. KeyModule puts a true flag into
 * the key set in the ActivityRetainedComponent. Together these let Hilt see that the class can be
 * injected before any instance exists.
 */
package com.nx.android.feature.environment;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * A generated module to help Dagger construct EnvironmentCheckViewModel.
 */
public final class EnvironmentCheckViewModel_HiltModules {
  private EnvironmentCheckViewModel_HiltModules() {
  }

  @Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    private BindsModule() {
    }

    @LazyClassKey(EnvironmentCheckViewModel.class)
    @Binds
    @IntoMap
    @HiltViewModelMap
    public abstract ViewModel binds(EnvironmentCheckViewModel viewModel);
  }

  @Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @LazyClassKey(EnvironmentCheckViewModel.class)
    @Provides
    @IntoMap
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // Only the key's presence matters, so the value is always true.
      return true;
    }
  }
}
