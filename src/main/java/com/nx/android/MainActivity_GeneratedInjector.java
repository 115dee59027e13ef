/*
 * Declares one method that takes a MainActivity whose members get injected.
 */
package com.nx.android;

public interface MainActivity_GeneratedInjector {
  void injectMainActivity(MainActivity mainActivity);
}
