/*
 * Declares the hook through which ServiceC injects a PortService instance.
 */
package com.nx.android;

public interface PortService_GeneratedInjector {
  void injectPortService(PortService portService);
}
