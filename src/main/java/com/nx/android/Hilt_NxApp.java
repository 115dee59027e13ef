package com.nx.android;

import android.app.Application;
import androidx.annotation.CallSuper;
import dagger.hilt.android.internal.managers.ApplicationComponentManager;
import dagger.hilt.android.internal.managers.ComponentSupplier;
import dagger.hilt.android.internal.modules.ApplicationContextModule;
import dagger.hilt.internal.GeneratedComponentManagerHolder;
import dagger.hilt.internal.UnsafeCasts;

/**
 * Base of NxApp, written in the form Hilt's Gradle plugin would generate. It owns the singleton
 * component and injects the application before Application.onCreate runs. Public, because the
 * Kotlin subclass extends it.
 */
public abstract class Hilt_NxApp extends Application implements GeneratedComponentManagerHolder {
  private boolean injected = false;

  // The component is built on first use, with this application as its context.
  private final ApplicationComponentManager componentManager = new ApplicationComponentManager(new ComponentSupplier() {
    @Override
    public Object get() {
      return DaggerNxApp_HiltComponents_SingletonC.builder()
          .applicationContextModule(new ApplicationContextModule(Hilt_NxApp.this))
          .build();
    }
  });

  @Override
  public final ApplicationComponentManager componentManager() {
    return componentManager;
  }

  @Override
  public final Object generatedComponent() {
    return this.componentManager().generatedComponent();
  }

  @CallSuper
  @Override
  public void onCreate() {
    hiltInternalInject();
    super.onCreate();
  }

  /** Injects once, however often it is called. */
  protected void hiltInternalInject() {
    if (!injected) {
      injected = true;
      ((NxApp_GeneratedInjector) generatedComponent()).injectNxApp(UnsafeCasts.<NxApp>unsafeCast(this));
    }
  }
}
