package com.renredex.funnyweather.onboarding

import android.content.Context
import com.renredex.funnyweather.onboarding.views.OnboardingStep

/**
 * Keeps the onboarding progress in SharedPreferences so it survives restarts. A first run starts
 * at step 0, not completed.
 */
class OnboardingStateRepository(context: Context) {
    private val prefs = context.getSharedPreferences("onboarding", Context.MODE_PRIVATE)

    suspend fun get(): OnboardingState =
        OnboardingState(prefs.getInt(KEY_STEP_INDEX, 0), prefs.getBoolean(KEY_COMPLETED, false))

    /**
     * Moves to the following step, or marks onboarding completed when the current step is the last
     * of steps. The index then stays on the last step.
     */
    suspend fun nextStep(steps: List<OnboardingStep<*>>): OnboardingState {
        val current = get()
        val next = if (current.stepIndex + 1 < steps.size) {
            OnboardingState(current.stepIndex + 1, false)
        } else {
            OnboardingState(current.stepIndex, true)
        }
        prefs.edit()
            .putInt(KEY_STEP_INDEX, next.stepIndex)
            .putBoolean(KEY_COMPLETED, next.completed)
            .apply()
        return next
    }

    companion object {
        private const val KEY_STEP_INDEX = "step_index"
        private const val KEY_COMPLETED = "completed"
    }
}
