/*
 * Builds SaveRepositoryImpl from three providers: a SavePlatform, a coroutine dispatcher and a
 * SaveSwap. create() captures them, get() resolves each one in that order on every call, and
 * newInstance runs the constructor, so each request returns a new repository. The parameters are
 * typed as SavePlatform and SaveSwap rather than concrete classes, so the implementations that
 * arrive depend on the providers passed to create().
 */
package com.nx.android.data.saves;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class SaveRepositoryImpl_Factory implements Factory<SaveRepositoryImpl> {
  private final Provider<SavePlatform> platformProvider;

  private final Provider<CoroutineDispatcher> ioProvider;

  private final Provider<SaveSwap> saveSwapProvider;

  private SaveRepositoryImpl_Factory(Provider<SavePlatform> platformProvider,
      Provider<CoroutineDispatcher> ioProvider, Provider<SaveSwap> saveSwapProvider) {
    this.platformProvider = platformProvider;
    this.ioProvider = ioProvider;
    this.saveSwapProvider = saveSwapProvider;
  }

  @Override
  public SaveRepositoryImpl get() {
    return newInstance(platformProvider.get(), ioProvider.get(), saveSwapProvider.get());
  }

  public static SaveRepositoryImpl_Factory create(Provider<SavePlatform> platformProvider,
      Provider<CoroutineDispatcher> ioProvider, Provider<SaveSwap> saveSwapProvider) {
    return new SaveRepositoryImpl_Factory(platformProvider, ioProvider, saveSwapProvider);
  }

  // The argument order here must match the constructor's, and get() relies on the same order when
  // it forwards the resolved values.
  public static SaveRepositoryImpl newInstance(SavePlatform platform, CoroutineDispatcher io,
      SaveSwap saveSwap) {
    return new SaveRepositoryImpl(platform, io, saveSwap);
  }
}
