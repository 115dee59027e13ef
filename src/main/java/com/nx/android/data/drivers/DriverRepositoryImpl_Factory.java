/*
 * Builds DriverRepositoryImpl from a DriverStore and a CoroutineDispatcher, each drawn from its
 * own provider on every get(). newInstance is the direct construction path used when both values
 * are already available.
 */
package com.nx.android.data.drivers;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

public final class DriverRepositoryImpl_Factory implements Factory<DriverRepositoryImpl> {
  private final Provider<DriverStore> storeProvider;

  /**
   * The type is a plain CoroutineDispatcher with no qualifier here, so the dispatcher that arrives
   * is whichever provider was passed to create().
   */
  private final Provider<CoroutineDispatcher> ioProvider;

  private DriverRepositoryImpl_Factory(Provider<DriverStore> storeProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    this.storeProvider = storeProvider;
    this.ioProvider = ioProvider;
  }

  @Override
  public DriverRepositoryImpl get() {
    // The store is resolved before the dispatcher, and a fresh repository is built per call.
    return newInstance(storeProvider.get(), ioProvider.get());
  }

  public static DriverRepositoryImpl_Factory create(Provider<DriverStore> storeProvider,
      Provider<CoroutineDispatcher> ioProvider) {
    return new DriverRepositoryImpl_Factory(storeProvider, ioProvider);
  }

  public static DriverRepositoryImpl newInstance(DriverStore store,
      CoroutineDispatcher io) {
    return new DriverRepositoryImpl(store, io);
  }
}
