/*
 * Builds UpdateViewModel objects for Dagger: create captures a provider of UpdateController, and
 * get resolves it and hands the controller to newInstance.
 */
package com.nx.android.feature.updates;

import com.nx.android.domain.UpdateController;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class UpdateViewModel_Factory implements Factory<UpdateViewModel> {
  private final Provider<UpdateController> updateProvider;

  private UpdateViewModel_Factory(Provider<UpdateController> updateProvider) {
    this.updateProvider = updateProvider;
  }

  @Override
  public UpdateViewModel get() {
    // The controller is fetched from the provider on each call, so each get returns a new view
    // model.
    return newInstance(updateProvider.get());
  }

  public static UpdateViewModel_Factory create(Provider<UpdateController> updateProvider) {
    return new UpdateViewModel_Factory(updateProvider);
  }

  public static UpdateViewModel newInstance(UpdateController update) {
    return new UpdateViewModel(update);
  }
}
