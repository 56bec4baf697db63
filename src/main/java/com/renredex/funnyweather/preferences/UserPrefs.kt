package com.renredex.funnyweather.preferences

import com.renredex.funnyweather.temperature.TemperatureUnit

/**
 * The user's settings. Thresholds are in Fahrenheit, the unit the backend speaks; version is the
 * stored format's version and is only kept, never read.
 */
data class UserPrefs(
    val temperatureUnit: TemperatureUnit,
    val filterProfanity: Boolean,
    val iapPurchased: Boolean,
    val coldTemperatureThreshold: Int,
    val hotTemperatureThreshold: Int,
    val version: Int,
    val demoMode: Boolean,
    val textToSpeechEnabled: Boolean
)
