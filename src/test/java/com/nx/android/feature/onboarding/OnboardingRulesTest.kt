/*
 * Tests OnboardingLogic's step gates and resume point, and PhantomCheck's verdicts, as plain
 * functions with no Android runtime. Each case starts from a set of facts that all hold and
 * changes one or two of them, so a failure points at the fact that gated the step.
 */
package com.nx.android.feature.onboarding

import com.nx.android.domain.EnvCheck
import com.nx.android.domain.ObFacts
import com.nx.android.domain.ObStep
import com.nx.android.domain.OnboardingLogic
import com.nx.android.domain.PhantomCheck
import com.nx.android.domain.PhantomCheck.Status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The guide's step gates and resume, and the phantom-process verdicts. */
class OnboardingRulesTest {
    /**
     * Every fact holds: storage granted, 4 GB free against 1 needed, the environment ready, and a
     * keys path with keysOk set.
     */
    private val all = ObFacts(storageOk = true, freeGB = 4, neededGB = 1, envReady = true, keysPath = "/k", keysOk = true, keysSkipped = false)

    @Test
    fun eachStepPassesOnlyOnItsOwnFacts() {
        assertFalse(OnboardingLogic.canAdvance(ObStep.WELCOME, all.copy(storageOk = false)))
        // WELCOME needs free space at least equal to the need, so 0 of 1 fails while 1 of 1
        // passes; envReady does not count for this step.
        assertFalse(OnboardingLogic.canAdvance(ObStep.WELCOME, all.copy(freeGB = 0)))
        assertTrue(OnboardingLogic.canAdvance(ObStep.WELCOME, all.copy(freeGB = 1, envReady = false)))
        assertFalse(OnboardingLogic.canAdvance(ObStep.ENV, all.copy(envReady = false)))
        assertFalse(OnboardingLogic.canAdvance(ObStep.KEYS, all.copy(keysOk = false)))
        // Skipping the keys passes KEYS just as valid keys do.
        assertTrue(OnboardingLogic.canAdvance(ObStep.KEYS, all.copy(keysOk = false, keysSkipped = true)))
        // DONE never advances; it only allows the final action.
        assertFalse(OnboardingLogic.canAdvance(ObStep.DONE, all))
        assertTrue(OnboardingLogic.canAct(ObStep.DONE, all))
    }

    @Test
    fun aDeferredGuideResumesAtTheFirstStepWhoseFactsNoLongerHold() {
        // With the second argument false, the guide starts over at WELCOME; with true, only the
        // exact upper-case step name resumes, so "keys" also falls back to WELCOME.
        assertEquals(ObStep.WELCOME, OnboardingLogic.resume("KEYS", false, all))
        assertEquals(ObStep.WELCOME, OnboardingLogic.resume("keys", true, all))
        assertEquals(ObStep.KEYS, OnboardingLogic.resume("KEYS", true, all))
        assertEquals(ObStep.WELCOME, OnboardingLogic.resume("KEYS", true, all.copy(storageOk = false)))
        // A later saved step is pulled back to the first step whose facts fail, so ENV comes
        // before KEYS when both fail.
        assertEquals(ObStep.ENV, OnboardingLogic.resume("DONE", true, all.copy(envReady = false, keysOk = false)))
        assertEquals(ObStep.KEYS, OnboardingLogic.resume("DONE", true, all.copy(keysOk = false)))
        assertEquals(ObStep.DONE, OnboardingLogic.resume("DONE", true, all.copy(keysOk = false, keysSkipped = true)))
    }

    @Test
    fun thePhantomLimitIsReadFromTheLimitThenTheSettingThenTheFlag() {
        // The first argument is an SDK level; at 30 no check is needed whatever the other values
        // are.
        assertEquals(Status.NOT_NEEDED, PhantomCheck.status(30, "32", "true", ""))
        // A limit of 1024 reads as off, while 1023 with the setting "false" on 31 still reads as
        // on.
        assertEquals(Status.OFF, PhantomCheck.status(34, "1024", "true", ""))
        assertEquals(Status.ON, PhantomCheck.status(31, "1023", "false", ""))
        // Unreadable output in the limit gives UNKNOWN rather than a verdict.
        assertEquals(Status.UNKNOWN, PhantomCheck.status(31, "<IOException: no device_config>", "", ""))
        // On 34 the setting still counts when it is padded and upper-case.
        assertEquals(Status.OFF, PhantomCheck.status(34, "32", " FALSE ", ""))
        // With the limit and the setting empty, the flag decides: "0" is off and an empty flag is
        // on.
        assertEquals(Status.OFF, PhantomCheck.status(34, "", "", "0"))
        assertEquals(Status.ON, PhantomCheck.status(34, "", "", ""))
        assertEquals(PhantomCheck.Row(EnvCheck.Level.OK, PhantomCheck.Detail.NONE, false), PhantomCheck.row(Status.NOT_NEEDED))
        // An unknown status can still be fixed, while an off one offers no fix.
        assertTrue(PhantomCheck.row(Status.UNKNOWN).fixable)
        assertFalse(PhantomCheck.row(Status.OFF).fixable)
    }
}
