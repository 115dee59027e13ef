/*
 * Supplies FileSaveSwap, whose constructor takes no arguments, so the factory holds no state.
 * create() returns one shared factory, while get() still builds a new FileSaveSwap on each call.
 */
package com.nx.android.data.saves;

import dagger.internal.Factory;

@SuppressWarnings({
    "unchecked",
    "rawtypes",
    "KotlinInternal",
    "KotlinInternalInJava"
})
public final class FileSaveSwap_Factory implements Factory<FileSaveSwap> {
  @Override
  public FileSaveSwap get() {
    return newInstance();
  }

  public static FileSaveSwap_Factory create() {
    return InstanceHolder.INSTANCE;
  }

  public static FileSaveSwap newInstance() {
    return new FileSaveSwap();
  }

  // The shared factory is built when create() first reads INSTANCE, and JVM class initialization
  // runs that step once.
  private static final class InstanceHolder {
    static final FileSaveSwap_Factory INSTANCE = new FileSaveSwap_Factory();
  }
}
