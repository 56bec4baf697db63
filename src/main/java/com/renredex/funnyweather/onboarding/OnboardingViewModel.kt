/*
 * Runs onboarding from a step list that the host passes in. load publishes either the step at the
 * stored index or a completed state. nextStep saves the result of the step being left, records its
 * analytics event, has OnboardingStateRepository advance the stored index and publishes the next
 * step or completion. Position and completion persist in that repository, so load must run before
 * nextStep or saveLocation, both of which index into steps.
 */
package com.renredex.funnyweather.onboarding

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.analytics.Event
import com.renredex.funnyweather.iap.paywall.IapService
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.onboarding.views.OnboardingStep
import com.renredex.funnyweather.preferences.UserPrefs
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureUnit
import kotlinx.coroutines.launch

class OnboardingViewModel(
    private val onboardingStateRepository: OnboardingStateRepository,
    private val userPrefsRepository: UserPrefsRepository,
    private val locationRepository: LocationRepository,
    private val iapService: IapService
) : ViewModel() {

    private val _viewState = MutableLiveData<OnboardingViewState>()
    val viewState: LiveData<OnboardingViewState> = _viewState

    /**
     * Set by load. It is indexed with the stored stepIndex, so it must be the list that index was
     * advanced against.
     */
    var steps: List<OnboardingStep<*>> = emptyList()

    fun load(steps: List<OnboardingStep<*>>) {
        this.steps = steps
        viewModelScope.launch {
            onboardingStateRepository.get().let { onboardingState ->
                if (!onboardingState.completed) {
                    // The step is notified before its state is published. animateScroll is false
                    // so a resumed step appears in place instead of scrolling from the first.
                    steps[onboardingState.stepIndex].onStepShown()
                    _viewState.value =
                        OnboardingViewState.InProgress(
                            step = steps[onboardingState.stepIndex],
                            stepIndex = onboardingState.stepIndex,
                            isLastStep = onboardingState.stepIndex == steps.size - 1,
                            animateScroll = false
                        )
                } else {
                    _viewState.value =
                        OnboardingViewState.Completed(
                            userPrefsRepository.get().iapPurchased
                        )
                }
            }
        }
    }

    fun nextStep() {
        viewModelScope.launch {
            // Read before advancing so the completion state can carry it as skipPaywall.
            val iapPurchased = userPrefsRepository.get().iapPurchased
            val currentState = onboardingStateRepository.get()
            if (currentState.completed) {
                _viewState.value = OnboardingViewState.Completed(iapPurchased)
                return@launch
            } else {
                // The step being left is handled before the repository advances, so a choice made
                // on the last step is still saved.
                onStepCompleted(steps[currentState.stepIndex])
                // The repository returns the new state, with completed set once the index moves
                // past the last step.
                onboardingStateRepository.nextStep(steps).let { onboardingState ->
                    if (!onboardingState.completed) {
                        steps[onboardingState.stepIndex].onStepShown()
                    }
                    _viewState.value =
                        if (!onboardingState.completed) {
                            OnboardingViewState.InProgress(
                                step = steps[onboardingState.stepIndex],
                                stepIndex = onboardingState.stepIndex,
                                isLastStep = onboardingState.stepIndex == steps.size - 1
                            )
                        } else {
                            // The CompletedOnboarding event is recorded only on this transition.
                            // The already-completed branch above republishes Completed without
                            // recording it again.
                            onOnboardingCompleted(iapPurchased)
                        }
                }
            }
        }
    }

    fun loadPaywall() {
        viewModelScope.launch {
            // Preloads IAP data so the paywall shown after completion has it ready.
            iapService.preload()
        }
    }

    private suspend fun onStepCompleted(step: OnboardingStep<*>) {
        handleStepResult(step)
        step.event?.let { Analytics.recordEvent(it) }
    }

    /** Records the completed onboarding and returns the final state; the paywall is skipped
     * when the app has already been purchased. */
    private fun onOnboardingCompleted(iapPurchased: Boolean): OnboardingViewState.Completed {
        Analytics.recordEvent(Event.CompletedOnboarding)
        return OnboardingViewState.Completed(iapPurchased)
    }

    private suspend fun handleStepResult(onboardingStep: OnboardingStep<*>) {
        when (onboardingStep) {
            is OnboardingStep.Profanity -> {
                // A Profanity step with no result saves false.
                saveFilterProfanityPreference(onboardingStep.result ?: false)
            }
            else -> {}
        }
    }

    fun saveLocation(location: Location) {
        viewModelScope.launch {
            locationRepository.save(location)
            // nextStep launches its own coroutine, so advancing starts only after the save has
            // returned.
            nextStep()
        }
    }

    private suspend fun saveFilterProfanityPreference(filterProfanity: Boolean) {
        // Builds a full UserPrefs in which only filterProfanity comes from the argument. Every
        // other field is a fixed literal.
        userPrefsRepository.set(
            UserPrefs(TemperatureUnit.FAHRENHEIT, filterProfanity, false, 45, 75, 0, false, false)
        )
    }
}
