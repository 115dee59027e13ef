/*
 * Registers BuildsViewModel with Hilt's view model lookup in two parts. BindsModule, installed in
 * the ViewModelComponent, binds the class into the HiltViewModelMap keyed by its class. KeyModule,
 * installed in the ActivityRetainedComponent, adds the same class key to the key set. Both entries
 * use the BuildsViewModel class as key, and they must stay the same for the lookup to match.
 */
package com.nx.android.feature.builds;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class BuildsViewModel_HiltModules {
  private BuildsViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public static abstract class BindsModule {
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(BuildsViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(BuildsViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(BuildsViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The value carries no meaning; what counts is that the key is present in the set.
      return true;
    }
  }
}
