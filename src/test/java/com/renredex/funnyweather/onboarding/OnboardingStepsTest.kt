/*
 * Exercises OnboardingViewModel, taken from Koin and loaded with a Welcome, a Profanity and a
 * Location step. state waits for the first emitted view state. next calls nextStep and waits until
 * a different state object is emitted, so each assertion sees the result of that one step.
 * Progress is kept in OnboardingStateRepository, so a second view model loaded with the same steps
 * starts where the first one stopped. Completion reports from the stored purchase flag whether the
 * paywall can be skipped.
 */
package com.renredex.funnyweather.onboarding

import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.onboarding.views.OnboardingStep
import com.renredex.funnyweather.preferences.UserPrefsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** The rules under the onboarding: step order, the kept position, the default choice, the paywall skip. */
@RunWith(RobolectricTestRunner::class)
class OnboardingStepsTest : AppTest() {
    private val koin get() = GlobalContext.get()

    private fun viewModel(steps: List<OnboardingStep<*>>) =
        koin.get<OnboardingViewModel>().also { it.load(steps) }

    private fun OnboardingViewModel.state(): OnboardingViewState {
        TestApp.waitUntil { viewState.value != null }
        return viewState.value!!
    }

    private fun OnboardingViewModel.next(): OnboardingViewState {
        val before = viewState.value
        nextStep()
        // The comparison is by identity, so a new state equal to the old one still ends the wait.
        TestApp.waitUntil { viewState.value !== before }
        return viewState.value!!
    }

    @Test
    fun stepsRunInOrderToCompletedKeptAcrossLoadsAndUnansweredProfanityIsNotFiltered() {
        val steps = listOf(OnboardingStep.Welcome, OnboardingStep.Profanity(), OnboardingStep.Location {})
        val first = viewModel(steps)
        assertEquals(OnboardingViewState.InProgress(steps[0], 0, false, animateScroll = false), first.state())
        assertEquals(OnboardingViewState.InProgress(steps[1], 1, false), first.next())
        // Turns filtering on in storage while the profanity step is shown. Advancing past that
        // unanswered step is expected to store it as off, which the next assertion checks.
        runBlocking { koin.get<UserPrefsRepository>().set(koin.get<UserPrefsRepository>().get().copy(filterProfanity = true)) }
        assertEquals(OnboardingViewState.InProgress(steps[2], 2, true), first.next())
        assertFalse(runBlocking { koin.get<UserPrefsRepository>().get().filterProfanity })

        // A new screen resumes where the last one stopped.
        assertEquals(OnboardingViewState.InProgress(steps[2], 2, true, animateScroll = false), viewModel(steps).state())
        // Advancing from the last step gives Completed. skipPaywall stays false while nothing is
        // purchased.
        val completed = first.next() as OnboardingViewState.Completed
        assertFalse(completed.skipPaywall)
        assertTrue(runBlocking { koin.get<OnboardingStateRepository>().get() }.completed)

        // Once the purchase is recorded, a fresh load goes straight to Completed with the paywall
        // skipped.
        runBlocking { koin.get<UserPrefsRepository>().updateIapPurchased(true) }
        assertTrue((viewModel(steps).state() as OnboardingViewState.Completed).skipPaywall)
    }
}
