/*
 * Defines the analytics events as a sealed hierarchy, each with a name and a parameter Bundle for
 * Analytics.recordEvent. The intermediate classes copy the given bundle and add shared keys, so
 * each leaf event only supplies its own parameters.
 */
package com.renredex.funnyweather.analytics

import android.os.Bundle
import com.renredex.funnyweather.iap.IapFragmentSource

sealed class Event(val id: String, val bundle: Bundle) {

    /**
     * Generic event for Android.
     */
    sealed class AndroidEvent(id: String, bundle: Bundle) : Event(id, Bundle(bundle).apply {
        /**
         * Works on a copy, so the caller's bundle, including the shared Bundle.EMPTY, is never
         * modified.
         */
        putString("platform", "android")
    })

    /**
     * Generic AB test specific event
     */
    sealed class ABEvent(id: String, version: String, bundle: Bundle) :
        AndroidEvent(id, Bundle(bundle).apply {
            // The version is added first, then AndroidEvent adds platform, so
            // RatingPromptShown(true) ends with legacy=true, version="2" and platform="android".
            putString("version", version)
        })

    class RatingPromptShown(legacy: Boolean) :
        ABEvent("rating_prompt_shown", "2", Bundle().apply {
            putBoolean("legacy", legacy)
        })

    /**
     * Bundle.EMPTY leaves only the version and platform keys.
     */
    data object RatingPromptUserRated : ABEvent("rating_prompt_user_rated", "2", Bundle.EMPTY)

    data object AcceptedPrivacy : ABEvent("privacy_accepted", "3", Bundle.EMPTY)
    data object StartedOnboarding : ABEvent("onboarding_started", "3", Bundle.EMPTY)
    data object LocationOnboardingAdded : ABEvent("location_onboarding_added", "3", Bundle.EMPTY)
    data object ProfanityFilterSet : ABEvent("profanity_filter_set", "3", Bundle.EMPTY)
    /**
     * Extends AndroidEvent directly, so it carries only platform and no version key. The same
     * holds for WidgetEnabled.
     */
    data object NotificationsEnabled : AndroidEvent("notifications_enabled", Bundle.EMPTY)
    data object CompletedOnboarding : ABEvent("onboarding_completed", "3", Bundle.EMPTY)
    data object WidgetEnabled : AndroidEvent("widget_enabled", Bundle.EMPTY)

    class IapScreenShown(source: IapFragmentSource) :
        ABEvent("iap_screen_shown", "price_599", Bundle().apply {
            // The source is stored as its enum constant name.
            putString("source", source.name)
        })

    class IapPurchaseFlowStarted(source: IapFragmentSource) :
        ABEvent("iap_purchase_flow_started", "price_599", Bundle().apply {
            putString("source", source.name)
        })

    class IapPurchaseCanceled(source: IapFragmentSource) :
        ABEvent("iap_purchase_canceled", "price_599", Bundle().apply {
            putString("source", source.name)
        })

    class IapPurchased(source: IapFragmentSource) :
        ABEvent("iap_purchased", "price_599", Bundle().apply {
            putString("source", source.name)
        })

}
