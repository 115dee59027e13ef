/*
 * Builds StorageViewModel objects for Dagger: create keeps a provider of StorageUsageController,
 * and get resolves it and passes the controller to newInstance.
 */
package com.nx.android.feature.storage;

import com.nx.android.domain.StorageUsageController;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class StorageViewModel_Factory implements Factory<StorageViewModel> {
  private final Provider<StorageUsageController> usageProvider;

  private StorageViewModel_Factory(Provider<StorageUsageController> usageProvider) {
    this.usageProvider = usageProvider;
  }

  @Override
  public StorageViewModel get() {
    return newInstance(usageProvider.get());
  }

  public static StorageViewModel_Factory create(
      Provider<StorageUsageController> usageProvider) {
    return new StorageViewModel_Factory(usageProvider);
  }

  /**
   * Takes an already resolved controller and only calls the constructor, so no provider is needed
   * here.
   */
  public static StorageViewModel newInstance(StorageUsageController usage) {
    return new StorageViewModel(usage);
  }
}
