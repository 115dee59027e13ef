/*
 * Gives the service a ServiceComponentManager, created on first use under componentManagerLock
 * with double-checked locking, and injects the service through that component once, at the start
 * of onCreate.
 */
package com.nx.android;

import android.app.Service;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ServiceComponentManager;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of PortService, written in the form Hilt's Gradle plugin would generate. The service is
 * injected before Service.onCreate runs. Public, because the Kotlin subclass extends it.
 */
public abstract class Hilt_PortService extends Service implements GeneratedComponentManagerHolder {
  private volatile ServiceComponentManager componentManager;

  private final Object componentManagerLock = new Object();

  private boolean injected = false;

  @CallSuper
  @Override
  public void onCreate() {
    // Injection comes before super.onCreate, so injected fields are ready when a subclass's
    // onCreate continues after its super call.
    inject();
    super.onCreate();
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  protected ServiceComponentManager createComponentManager() {
    return new ServiceComponentManager(this);
  }

  @Override
  public final ServiceComponentManager componentManager() {
    if (componentManager == null) {
      synchronized (componentManagerLock) {
        if (componentManager == null) {
          componentManager = createComponentManager();
        }
      }
    }
    return componentManager;
  }

  protected void inject() {
    if (!injected) {
      // Set before injecting, so a later call does nothing.
      injected = true;
      ((PortService_GeneratedInjector) this.generatedComponent()).injectPortService(UnsafeCasts.<PortService>unsafeCast(this));
    }
  }
}
