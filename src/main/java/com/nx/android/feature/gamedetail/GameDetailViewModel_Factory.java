/*
 * Builds GameDetailViewModel instances for Dagger from four providers: the saved state handle, the
 * save repository, the save I/O helper and the run options repository. Each call to get resolves
 * all four and passes them to newInstance, which calls the constructor directly.
 */
package com.nx.android.feature.gamedetail;

import androidx.lifecycle.SavedStateHandle;

import com.nx.android.data.saves.SaveIo;
import com.nx.android.domain.playback.RunOptionsRepository;
import com.nx.android.domain.saves.SaveRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class GameDetailViewModel_Factory implements Factory<GameDetailViewModel> {
  /**
   * The saved state handle comes from the view model's own scope, so each view model gets the
   * handle for its screen.
   */
  private final Provider<SavedStateHandle> savedStateHandleProvider;

  private final Provider<SaveRepository> saveRepositoryProvider;

  private final Provider<SaveIo> saveIoProvider;

  private final Provider<RunOptionsRepository> runOptionsRepositoryProvider;

  private GameDetailViewModel_Factory(Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SaveRepository> saveRepositoryProvider, Provider<SaveIo> saveIoProvider,
      Provider<RunOptionsRepository> runOptionsRepositoryProvider) {
    this.savedStateHandleProvider = savedStateHandleProvider;
    this.saveRepositoryProvider = saveRepositoryProvider;
    this.saveIoProvider = saveIoProvider;
    this.runOptionsRepositoryProvider = runOptionsRepositoryProvider;
  }

  @Override
  public GameDetailViewModel get() {
    // Arguments are resolved left to right and must match the constructor's parameter order.
    // Adding a dependency means changing the fields, both constructors, create and newInstance
    // together.
    return newInstance(savedStateHandleProvider.get(), saveRepositoryProvider.get(), saveIoProvider.get(), runOptionsRepositoryProvider.get());
  }

  public static GameDetailViewModel_Factory create(
      Provider<SavedStateHandle> savedStateHandleProvider,
      Provider<SaveRepository> saveRepositoryProvider, Provider<SaveIo> saveIoProvider,
      Provider<RunOptionsRepository> runOptionsRepositoryProvider) {
    return new GameDetailViewModel_Factory(savedStateHandleProvider, saveRepositoryProvider, saveIoProvider, runOptionsRepositoryProvider);
  }

  /**
   * Lets callers build the view model from values they already hold, without going through
   * providers.
   */
  public static GameDetailViewModel newInstance(SavedStateHandle savedStateHandle,
      SaveRepository saveRepository, SaveIo saveIo, RunOptionsRepository runOptionsRepository) {
    return new GameDetailViewModel(savedStateHandle, saveRepository, saveIo, runOptionsRepository);
  }
}
