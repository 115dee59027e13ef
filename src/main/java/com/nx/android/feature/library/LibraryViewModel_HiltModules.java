package com.nx.android.feature.library;

import androidx.lifecycle.ViewModel;

import dagger.Binds;
import dagger.Module;
import dagger.Provides;
import dagger.multibindings.IntoMap;
import dagger.multibindings.LazyClassKey;

/**
 * A generated module to help Dagger construct LibraryViewModel.
 */
public final class LibraryViewModel_HiltModules {
  private LibraryViewModel_HiltModules() {
  }

  @Module
  public abstract static class BindsModule {
    private BindsModule() {
    }

    /**
     * LazyClassKey stores the key as the class's fully qualified name string, so the binding map
     * does not hold Class references.
     */
    @LazyClassKey(LibraryViewModel.class)
    @Binds
    @IntoMap
    public abstract ViewModel binds(LibraryViewModel viewModel);
  }

  @Module
  public static final class KeyModule {
    private KeyModule() {
    }

    /**
     * Puts a true flag under the same class key, so the key set also lists LibraryViewModel.
     */
    @LazyClassKey(LibraryViewModel.class)
    @Provides
    @IntoMap
    public static boolean provide() {
      return true;
    }
  }
}
