package com.nx.android.feature.environment

/** Bound reference to [com.nx.android.feature.environment.EnvironmentCheckViewModel.runDoctor]; equal for the same receiver. */
internal data class RunDoctorAction(
    private val receiver: com.nx.android.feature.environment.EnvironmentCheckViewModel,
) : Function0<Unit> {
    /**
     * Forwards every invocation unchanged, so repeated taps each call runDoctor.
     */
    override fun invoke() {
        receiver.runDoctor()
    }
}
