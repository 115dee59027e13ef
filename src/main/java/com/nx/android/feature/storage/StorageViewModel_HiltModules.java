/*
 * Registers StorageViewModel with Hilt through two Dagger modules: BindsModule puts it in the
 * class-keyed ViewModel map of the view-model component, while KeyModule adds the same class key
 * to the key set at activity-retained scope.
 */
package com.nx.android.feature.storage;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.hilt.InstallIn;
import dagger.hilt.android.components.ActivityRetainedComponent;
import dagger.hilt.android.components.ViewModelComponent;
import dagger.hilt.android.internal.lifecycle.HiltViewModelMap;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StorageViewModel_HiltModules {
  private StorageViewModel_HiltModules() {
  }

  @dagger.Module
  @InstallIn(ViewModelComponent.class)
  public abstract static class BindsModule {
    /**
     * The private constructor blocks instances; Dagger uses only the abstract binds declaration.
     */
    private BindsModule() {
    }

    @Binds
    @IntoMap
    @LazyClassKey(StorageViewModel.class)
    @HiltViewModelMap
    public abstract ViewModel binds(StorageViewModel vm);
  }

  @dagger.Module
  @InstallIn(ActivityRetainedComponent.class)
  public static final class KeyModule {
    private KeyModule() {
    }

    @Provides
    @IntoMap
    @LazyClassKey(StorageViewModel.class)
    @HiltViewModelMap.KeySet
    public static boolean provide() {
      // The constant true marks membership; the class key carries the meaning.
      return true;
    }
  }
}
