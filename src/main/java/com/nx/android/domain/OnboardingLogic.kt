/*
 * Runs the linear onboarding steps from caller-collected facts. resume restores a saved step, and
 * revalidate pulls it back when facts no longer hold. canAdvance and canAct gate the main button.
 */
package com.nx.android.domain

/**
 * 引导流程的状态机纯逻辑。
 */
object OnboardingLogic {
    /**
     * 恢复上次保存的步骤:没保存或未延后就从 WELCOME 开始;保存值无法识别也回 WELCOME;
     * 其余交给 revalidate 按当前事实复查。
     */
    fun resume(savedStep: String, deferred: Boolean, facts: ObFacts): ObStep {
        // A saved step counts only when deferred is set; an unrecognised name falls back to
        // WELCOME.
        if (savedStep.isEmpty() || !deferred) return ObStep.WELCOME
        val saved = runCatching { ObStep.valueOf(savedStep) }.getOrDefault(ObStep.WELCOME)
        return revalidate(saved, facts)
    }

    /**
     * 每个步骤各自的解锁条件——KEYS 那步可以跳过,其余步骤只有就绪才能放行。
     */
    fun canAdvance(step: ObStep, f: ObFacts): Boolean = when (step) {
        // WELCOME needs usable storage and enough space, e.g. 8 GB free against 10 needed blocks
        // it.
        ObStep.WELCOME -> f.storageOk && f.freeGB >= f.neededGB
        ObStep.ENV -> f.envReady
        ObStep.KEYS -> f.keysOk || f.keysSkipped
        ObStep.DONE -> false
    }

    /** 主按钮是否可用——DONE 永远可点,其余同 canAdvance */
    fun canAct(step: ObStep, f: ObFacts): Boolean = step == ObStep.DONE || canAdvance(step, f)

    /**
     * 按当前事实复查保存的步骤,回退到第一个条件不再满足的步骤。
     */
    fun revalidate(saved: ObStep, f: ObFacts): ObStep {
        // 存储不可用就回到 WELCOME
        if (!f.storageOk) return ObStep.WELCOME
        var s = saved
        // E.g. saved DONE with the environment not ready drops to ENV, and the keys check below
        // then no longer applies.
        if (s.ordinal > ObStep.ENV.ordinal && !f.envReady) s = ObStep.ENV
        if (s.ordinal > ObStep.KEYS.ordinal && !f.keysOk && !f.keysSkipped) return ObStep.KEYS
        return s
    }
}
