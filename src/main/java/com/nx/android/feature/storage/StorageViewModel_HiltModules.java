package com.nx.android.feature.storage;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

public final class StorageViewModel_HiltModules {
  private StorageViewModel_HiltModules() {
  }

  @dagger.Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * Adds StorageViewModel to the ViewModel map, keyed by its class name string rather than a
     * loaded class.
     */
    @Binds
    @IntoMap
    @LazyClassKey(StorageViewModel.class)
    public abstract ViewModel binds(StorageViewModel vm);
  }

  @dagger.Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Only the key's presence matters; the value is always true.
     */
    @Provides
    @IntoMap
    @LazyClassKey(StorageViewModel.class)
    public static boolean provide() {
      return true;
    }
  }
}
