/*
 * Declares one method that takes an NxApp whose members get injected.
 */
package com.nx.android;

public interface NxApp_GeneratedInjector {
  void injectNxApp(NxApp nxApp);
}
