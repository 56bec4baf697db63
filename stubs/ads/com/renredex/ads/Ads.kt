// Stand-in for the ad service com.renredex.ads, which is not served: it shows no ads and asks no
// consent (it answers later, on the main thread, as a consent flow does), and keeps the
// personalised-ads choice made in Settings in shared preferences.
package com.renredex.ads

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.ViewGroup
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

enum class AdPersonalizationConsentResponse {
    PERSONALIZED,
    NON_PERSONALIZED
}

data class AdConsent(val personalization: AdPersonalizationConsentResponse)

class AdConsentManager(context: Context) {

    private val sharedPreferences = context.getSharedPreferences("ads_stand_in", Context.MODE_PRIVATE)

    private val _adConsent = MutableStateFlow(AdConsent(read()))
    val adConsent: StateFlow<AdConsent> = _adConsent

    fun updatePersonalization(context: Context, personalized: Boolean) {
        sharedPreferences.edit().putBoolean("personalized", personalized).apply()
        _adConsent.value = AdConsent(read())
    }

    private fun read() =
        if (sharedPreferences.getBoolean("personalized", false)) AdPersonalizationConsentResponse.PERSONALIZED
        else AdPersonalizationConsentResponse.NON_PERSONALIZED
}

class Ads(context: Context) {

    val consentManager = AdConsentManager(context.applicationContext)

    /** Shows no consent form; answers on the main thread once the caller has returned. */
    fun requestPersonalizationConsent(context: Context, onComplete: () -> Unit) {
        Handler(Looper.getMainLooper()).post(onComplete)
    }

    /** Leaves the container empty. */
    suspend fun loadBanner(context: Context, container: ViewGroup) {}

    fun showInterstitial(activity: Activity) {}

    suspend fun disableAds() {}
}
