package com.renredex.funnyweather.onboarding

import com.renredex.funnyweather.onboarding.views.OnboardingStep

sealed class OnboardingViewState {
    /**
     * @param step the current onboarding step to display
     * @param stepIndex the current index of the onboarding step
     * @param isLastStep whether this step is the last onboarding step
     * @param animateScroll whether to animate the scroll to the current step view
     */
    data class InProgress(
        val step: OnboardingStep<*>,
        val stepIndex: Int,
        val isLastStep: Boolean,
        val animateScroll: Boolean = true
    ) : OnboardingViewState()

    /**
     * True when the app has already been purchased, so the paywall is not shown.
     */
    class Completed(val skipPaywall: Boolean) : OnboardingViewState()
}
