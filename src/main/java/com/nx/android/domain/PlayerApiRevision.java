package com.nx.android.domain;

/**
 * Current player API protocol revision.
 */
public final class PlayerApiRevision {
    /**
     * Compile-time constant: callers inline it, so changing it requires recompiling them.
     */
    public static final int CURRENT = 8;

    private PlayerApiRevision() {}
}
