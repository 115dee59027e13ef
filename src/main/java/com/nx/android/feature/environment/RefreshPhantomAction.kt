package com.nx.android.feature.environment

/** Bound reference to [com.nx.android.feature.environment.EnvironmentCheckViewModel.refreshPhantom]; equal for the same receiver. */
internal data class RefreshPhantomAction(
    private val receiver: com.nx.android.feature.environment.EnvironmentCheckViewModel,
) : Function0<Unit> {
    /**
     * Forwards every invocation unchanged, so repeated taps each call refreshPhantom.
     */
    override fun invoke() {
        receiver.refreshPhantom()
    }
}
