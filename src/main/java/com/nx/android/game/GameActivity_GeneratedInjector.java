/*
 * Injection entry point whose implementer fills a given GameActivity's injected fields.
 */
package com.nx.android.game;

public interface GameActivity_GeneratedInjector {
  void injectGameActivity(GameActivity gameActivity);
}
