/*
 * Carries the settings the About screen shows, as one Success state of units, thresholds and
 * purchase flags.
 */
package com.renredex.funnyweather.about

sealed class AboutViewState {
    data class Success(
        val useMetricTemperatures: Boolean,
        val hideProfanity: Boolean,
        val coldWeatherThreshold: Int,
        val hotWeatherThreshold: Int,
        val textToSpeechEnabled: Boolean,
        val iapPurchased: Boolean,
        val demoMode: Boolean
    ) : AboutViewState()
}
