/*
 * Builds RunOptionsRepositoryImpl for Dagger. create() wraps a dispatcher provider and a
 * DriverRepository provider. Each get() takes one value from each provider and passes them to
 * newInstance, which calls the constructor. The factory keeps only the two providers and no built
 * instance, so any reuse is decided by the providers themselves.
 */
package com.nx.android.data.playback;

import com.nx.android.domain.drivers.DriverRepository;

import dagger.internal.Factory;
import dagger.internal.Provider;

import kotlinx.coroutines.CoroutineDispatcher;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class RunOptionsRepositoryImpl_Factory implements Factory<RunOptionsRepositoryImpl> {
  private final Provider<CoroutineDispatcher> ioProvider;

  private final Provider<DriverRepository> driverRepositoryProvider;

  private RunOptionsRepositoryImpl_Factory(Provider<CoroutineDispatcher> ioProvider,
      Provider<DriverRepository> driverRepositoryProvider) {
    this.ioProvider = ioProvider;
    this.driverRepositoryProvider = driverRepositoryProvider;
  }

  @Override
  public RunOptionsRepositoryImpl get() {
    // Java evaluates arguments left to right, so on every call the dispatcher is fetched before
    // the driver repository.
    return newInstance(ioProvider.get(), driverRepositoryProvider.get());
  }

  public static RunOptionsRepositoryImpl_Factory create(
      Provider<CoroutineDispatcher> ioProvider, Provider<DriverRepository> driverRepositoryProvider) {
    return new RunOptionsRepositoryImpl_Factory(ioProvider, driverRepositoryProvider);
  }

  public static RunOptionsRepositoryImpl newInstance(CoroutineDispatcher io,
      DriverRepository driverRepository) {
    return new RunOptionsRepositoryImpl(io, driverRepository);
  }
}
