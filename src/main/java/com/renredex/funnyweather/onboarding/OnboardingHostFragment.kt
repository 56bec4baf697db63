/*
 * Runs the onboarding flow. One list of step descriptors is built per fragment instance and goes
 * to both the pager adapter, which draws the pages, and the view model, which emits view states.
 * Those states pick the visible page and configure the shared next and secondary buttons. Step
 * lambdas close over this fragment, so Privacy, Notification and Location handlers can call back
 * into it. When the view model reports completion, a preference flag is written and navigation
 * goes to the weather screen or the purchase screen. Location picks come back as a fragment result
 * keyed "location_search_result".
 */
package com.renredex.funnyweather.onboarding

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResultListener
import androidx.navigation.fragment.findNavController
import androidx.viewpager2.widget.ViewPager2
import com.renredex.ads.Ads
import com.renredex.funnyweather.R
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.analytics.Event
import com.renredex.funnyweather.iap.IapFragmentDestination
import com.renredex.funnyweather.iap.IapFragmentSource
import com.renredex.funnyweather.messaging.PushNotifications
import com.renredex.funnyweather.onboarding.location.LocationSearchFragment
import com.renredex.funnyweather.onboarding.views.OnboardingStep
import com.renredex.funnyweather.util.safeNavigate
import com.renredex.funnyweather.util.setThrottleOnClickListener
import com.renredex.funnyweather.weather.WeatherService
import org.koin.android.ext.android.inject
import org.koin.androidx.viewmodel.ext.android.viewModel

/**
 * Hosts the various onboarding steps using a ViewPager2 and shared navigation buttons
 */
class OnboardingHostFragment : Fragment() {
    private lateinit var viewPager: ViewPager2
    private lateinit var nextButton: Button
    private lateinit var secondaryButton: Button
    private val viewModel: OnboardingViewModel by viewModel()
    private val ads: Ads by inject()
    private val weatherService: WeatherService by inject()
    /**
     * Built during construction, so the lambdas capture the fragment but may only call
     * requireContext or reach the view model once it is attached. The list is mutable so the
     * notification step can be inserted below.
     */
    private val onboardingSteps: List<OnboardingStep<*>> = mutableListOf(
        OnboardingStep.Welcome,
        OnboardingStep.Privacy(
            overrideNextButtonHandler = {
                viewModel.loadPaywall()
                ads.requestPersonalizationConsent(requireContext()) {
                    // Advancing waits for the consent callback. Analytics.initialize runs right
                    // after the request call returns, not after the callback.
                    defaultNextButtonHandler()
                }
                Analytics.initialize()
            },
            overridePrivacyButtonHandler = { navigateToPrivacyPolicy() }
        ),
        OnboardingStep.Profanity(),
        OnboardingStep.Location(
            onAddLocationButtonClicked = {
                LocationSearchFragment().show(parentFragmentManager, "LocationSearchFragment")
            }
        )
    ).apply {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Index 2 places it after Welcome and Privacy. On API 33 and up the order is Welcome,
            // Privacy, Notification, Profanity, Location. Older APIs keep four steps because
            // POST_NOTIFICATIONS is a runtime permission only from TIRAMISU.
            add(2, OnboardingStep.Notification(
                onViewShown = {
                    requestNotificationPermission()
                    PushNotifications.initialize(weatherService)
                }
            )
            )
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val view = inflater.inflate(R.layout.fragment_onboarding_host, container, false)

        viewPager = view.findViewById<ViewPager2>(R.id.viewPager2).apply {
            // Swiping is off, so only view states change the page.
            isUserInputEnabled = false
            adapter = OnboardingPagerAdapter().apply {
                submitList(onboardingSteps)
            }
        }
        nextButton = view.findViewById<Button>(R.id.nextButton).apply {
            // Initial handler only. displayInProgress replaces it for every state.
            setThrottleOnClickListener { defaultNextButtonHandler() }
        }
        secondaryButton = view.findViewById(R.id.secondaryButton)
        return view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The ktx helper listens on parentFragmentManager, the same manager the search dialog is
        // shown with.
        setFragmentResultListener("location_search_result") { _, result ->
            val location = LocationSearchFragment.readLocationSearchResults(result)
            location?.let {
                viewModel.saveLocation(it)
                // A non-null location returns here and skips the error log below. Only a null
                // result is logged.
                return@setFragmentResultListener
            }

            Analytics.log(
                "LocationOnboardingFragment",
                "Location shouldn't be null",
                Exception("bad")
            )
        }
        viewModel.viewState.observe(viewLifecycleOwner) {
            when (it) {
                is OnboardingViewState.Completed -> {
                    displayCompleted(it)
                }
                is OnboardingViewState.InProgress -> {
                    displayInProgress(it)
                }
            }
        }
        // Called after the observer is attached.
        viewModel.load(onboardingSteps)
    }

    private fun displayInProgress(state: OnboardingViewState.InProgress) {
        // animateScroll false jumps straight to the page.
        if (state.animateScroll) {
            viewPager.setCurrentItem(state.stepIndex)
        } else {
            viewPager.setCurrentItem(state.stepIndex, false)
        }

        val secondaryButtonConfig = state.step.navButtonConfig.secondaryButton
        secondaryButton.visibility = if (secondaryButtonConfig != null) View.VISIBLE else View.GONE
        secondaryButton.text = secondaryButtonConfig?.text ?: ""
        // Replaced on every state. With no override handler, the secondary button does nothing.
        secondaryButton.setThrottleOnClickListener { secondaryButtonConfig?.overrideHandler?.invoke() }

        val nextButtonConfig = state.step.navButtonConfig.nextButton
        nextButton.visibility = if (nextButtonConfig != null) View.VISIBLE else View.GONE

        nextButton.layoutParams = nextButton.layoutParams.apply {
            // Width is WRAP_CONTENT only when matchParentWidth is explicitly false. Both true and
            // a null config give 0. A null config also hides the button.
            width = if (nextButtonConfig?.matchParentWidth == false) {
                ViewGroup.LayoutParams.WRAP_CONTENT
            } else {
                0
            }
        }
        nextButton.text = nextButtonConfig?.text ?: ""
        nextButton.setThrottleOnClickListener {
            // An override fully replaces viewModel.nextStep, so the override must advance on its
            // own. Privacy does this through the consent callback.
            nextButtonConfig?.overrideHandler?.let {
                it()
            } ?: run {
                defaultNextButtonHandler()
            }
        }
    }

    private fun defaultNextButtonHandler() {
        viewModel.nextStep()
    }

    private fun displayCompleted(state: OnboardingViewState.Completed) {
        // Written before navigating, on both paths.
        persistOnboardingComplete()
        val destination = if (state.skipPaywall) {
            OnboardingHostFragmentDirections.actionOnboardingHostFragmentToWeatherFragment()
        } else {
            // This event is recorded only when the paywall is shown.
            Analytics.recordEvent(
                Event.IapScreenShown(
                    IapFragmentSource.Onboarding
                )
            )
            OnboardingHostFragmentDirections.actionOnboardingHostFragmentToIapFragment(
                IapFragmentDestination.MAIN_WEATHER,
                IapFragmentSource.Onboarding
            )
        }

        findNavController().safeNavigate(destination)
    }

    /**
     * Registered in a property initializer, before the fragment is created, as
     * registerForActivityResult requires. The granted flag is ignored, so onboarding advances
     * whether the user allows or denies.
     */
    private val requestPermissionLauncher =
        registerForActivityResult(
            ActivityResultContracts.RequestPermission()
        ) {
            // vm moves to next step
            viewModel.nextStep()
        }

    private fun requestNotificationPermission() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return
        }

        when {
            // If the permission is already granted, no dialog appears and the Notification step
            // advances as soon as it is shown.
            ContextCompat.checkSelfPermission(
                requireContext(),
                Manifest.permission.POST_NOTIFICATIONS
            ) == PackageManager.PERMISSION_GRANTED -> {
                // vm moves to next step
                viewModel.nextStep()
            }
            else -> {
                requestPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            }
        }
    }

    private fun persistOnboardingComplete() {
        // apply() writes asynchronously, so navigation does not wait for the disk write.
        requireContext().getSharedPreferences("main", Context.MODE_PRIVATE).edit().run {
            putBoolean("run_before_3", true)
            apply()
        }
    }


    /**
     * Only the Privacy step's privacy button reaches this. The policy opens in whichever app
     * handles ACTION_VIEW for the URI.
     */
    private fun navigateToPrivacyPolicy() {
        val intent = Intent(Intent.ACTION_VIEW).apply {
            data = Uri.parse("https://policies.example/privacy/funny_weather.txt")
        }

        startActivity(intent)
    }
}
