/*
 * Describes each onboarding page as a sealed step hierarchy. Each step carries a view-type id, a
 * layout resource, a navigation-button setup, an analytics event and a nullable result that starts
 * as null. The adapter's view holder is handed to bind, where a step wires its own click
 * listeners, and onStepShown is a hook for when the page appears. Steps that need outside
 * behaviour take callbacks in their constructors instead of reaching out themselves.
 */
package com.renredex.funnyweather.onboarding.views

import android.widget.Button
import android.widget.ToggleButton
import com.renredex.funnyweather.R
import com.renredex.funnyweather.analytics.Event
import com.renredex.funnyweather.onboarding.OnboardingPagerAdapter
import com.renredex.funnyweather.util.setThrottleOnClickListener

/**
 * result is mutable, typed per step, and stays null until a step assigns it; only Profanity does
 * so here.
 */
sealed class OnboardingStep<T>(
    val viewType: Int,
    val layout: Int,
    val navButtonConfig: NavButtonConfig = DefaultNavButtonConfig,
    val event: Event,
    var result: T? = null
) {
    /**
     * Both hooks default to doing nothing, so steps override only what they need.
     */
    open fun bind(viewHolder: OnboardingPagerAdapter.OnboardingViewHolder) { }
    open fun onStepShown() { }

    class NavButtonConfig(
        val nextButton: ButtonConfig? = null,
        val secondaryButton: ButtonConfig? = null
    ) {
        /**
         * Defaults give a "Next" label, no full-width stretch and no override handler.
         */
        class ButtonConfig(val text: String = "Next", val matchParentWidth: Boolean? = false, val overrideHandler: (() -> Unit)? = null)
    }

    companion object {
        const val VIEW_TYPE_WELCOME = 0
        const val VIEW_TYPE_PRIVACY = 1
        const val VIEW_TYPE_PROFANITY = 2
        const val VIEW_TYPE_LOCATION = 3
        const val VIEW_TYPE_NOTIFICATION = 4

        /**
         * Holds only a next button; secondaryButton stays null.
         */
        val DefaultNavButtonConfig = NavButtonConfig(NavButtonConfig.ButtonConfig("Next"))
    }

    /**
     * A single shared object whose next button reads "Get started" and asks for full width.
     */
    object Welcome: OnboardingStep<Unit>(VIEW_TYPE_WELCOME, R.layout.welcome_view, NavButtonConfig(nextButton = NavButtonConfig.ButtonConfig("Get started", true)), Event.StartedOnboarding)

    class Profanity : OnboardingStep<Boolean>( VIEW_TYPE_PROFANITY, R.layout.profanity_view, event = Event.ProfanityFilterSet) {
        override fun bind(viewHolder: OnboardingPagerAdapter.OnboardingViewHolder) {
            val button = viewHolder.itemView.findViewById<ToggleButton>(R.id.filterProfanityToggleButton)
            // Stores the inverse of isChecked as read when the listener runs, so result stays null
            // until the first click.
            button.setThrottleOnClickListener { result = !button.isChecked }
        }
    }

    class Privacy(overrideNextButtonHandler: (() -> Unit)? = null, overridePrivacyButtonHandler: (() -> Unit)? = null) :
        OnboardingStep<Unit>(VIEW_TYPE_PRIVACY, R.layout.privacy_view,
            NavButtonConfig(nextButton = NavButtonConfig.ButtonConfig(overrideHandler = overrideNextButtonHandler), secondaryButton = NavButtonConfig.ButtonConfig("Privacy Policy", overrideHandler = overridePrivacyButtonHandler)),
            Event.AcceptedPrivacy)

    /**
     * NavButtonConfig() here sets both buttons to null, unlike the default config.
     */
    class Location(val onAddLocationButtonClicked: () -> Unit) : OnboardingStep<Unit>(VIEW_TYPE_LOCATION, R.layout.add_location_view, NavButtonConfig(), Event.LocationOnboardingAdded) {
        override fun bind(viewHolder: OnboardingPagerAdapter.OnboardingViewHolder) {
            val button = viewHolder.itemView.findViewById<Button>(R.id.addLocationButton)
            button.setThrottleOnClickListener { onAddLocationButtonClicked() }
        }
    }

    class Notification(val onViewShown: () -> Unit) : OnboardingStep<Unit>(VIEW_TYPE_NOTIFICATION, R.layout.notification_view,
        NavButtonConfig(), Event.NotificationsEnabled) {
        override fun onStepShown() {
            onViewShown()
        }
    }
}
