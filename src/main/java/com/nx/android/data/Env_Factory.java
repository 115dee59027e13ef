/*
 * Creates Env objects from a Context and AppPaths. get() pulls one value from each provider and
 * hands them to newInstance, which calls the constructor directly without any caching.
 */
package com.nx.android.data;

import android.content.Context;

import com.nx.android.core.storage.AppPaths;

import dagger.internal.Factory;
import dagger.internal.Provider;

public final class Env_Factory implements Factory<Env> {
  private final Provider<Context> ctxProvider;

  private final Provider<AppPaths> pathsProvider;

  private Env_Factory(Provider<Context> ctxProvider, Provider<AppPaths> pathsProvider) {
    this.ctxProvider = ctxProvider;
    this.pathsProvider = pathsProvider;
  }

  @Override
  public Env get() {
    // A new Env is built on every call, so the two providers are queried once per instance.
    return newInstance(ctxProvider.get(), pathsProvider.get());
  }

  public static Env_Factory create(Provider<Context> ctxProvider,
      Provider<AppPaths> pathsProvider) {
    return new Env_Factory(ctxProvider, pathsProvider);
  }

  /**
   * The argument order is context first, then paths, matching the constructor.
   */
  public static Env newInstance(Context ctx, AppPaths paths) {
    return new Env(ctx, paths);
  }
}
