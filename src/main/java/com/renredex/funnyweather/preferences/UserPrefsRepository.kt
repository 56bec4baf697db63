/*
 * Maps each UserPrefs field to its own SharedPreferences key. get reads them all back with a
 * default for each key. set writes them in one editor and applies it. updateIapPurchased is a
 * read, change and write built on those two. apply writes to disk in the background but updates
 * the values in memory at once, so a get right after set sees the new values.
 */
package com.renredex.funnyweather.preferences

import android.content.Context
import com.renredex.funnyweather.temperature.TemperatureUnit

/**
 * Keeps UserPrefs in SharedPreferences. Until a value is saved the defaults below are returned.
 */
class UserPrefsRepository(context: Context) {
    private val prefs = context.getSharedPreferences("user_prefs", Context.MODE_PRIVATE)

    /**
     * An unset unit, or a stored name that matches no enum value, falls back to FAHRENHEIT instead
     * of failing.
     */
    suspend fun get(): UserPrefs = UserPrefs(
        temperatureUnit = prefs.getString(KEY_UNIT, null)
            ?.let { name -> TemperatureUnit.values().firstOrNull { it.name == name } }
            ?: TemperatureUnit.FAHRENHEIT,
        filterProfanity = prefs.getBoolean(KEY_FILTER_PROFANITY, false),
        iapPurchased = prefs.getBoolean(KEY_IAP_PURCHASED, false),
        coldTemperatureThreshold = prefs.getInt(KEY_COLD, DEFAULT_COLD_THRESHOLD),
        hotTemperatureThreshold = prefs.getInt(KEY_HOT, DEFAULT_HOT_THRESHOLD),
        version = prefs.getInt(KEY_VERSION, 0),
        demoMode = prefs.getBoolean(KEY_DEMO_MODE, false),
        textToSpeechEnabled = prefs.getBoolean(KEY_TEXT_TO_SPEECH, false)
    )

    /**
     * Writes every field, so a caller changing one value must start from a full UserPrefs, as
     * updateIapPurchased does with get and copy.
     */
    suspend fun set(userPrefs: UserPrefs) {
        prefs.edit()
            .putString(KEY_UNIT, userPrefs.temperatureUnit.name)
            .putBoolean(KEY_FILTER_PROFANITY, userPrefs.filterProfanity)
            .putBoolean(KEY_IAP_PURCHASED, userPrefs.iapPurchased)
            .putInt(KEY_COLD, userPrefs.coldTemperatureThreshold)
            .putInt(KEY_HOT, userPrefs.hotTemperatureThreshold)
            .putInt(KEY_VERSION, userPrefs.version)
            .putBoolean(KEY_DEMO_MODE, userPrefs.demoMode)
            .putBoolean(KEY_TEXT_TO_SPEECH, userPrefs.textToSpeechEnabled)
            .apply()
    }

    /**
     * Keeps every other stored value by copying the current prefs and changing only the purchase
     * flag.
     */
    suspend fun updateIapPurchased(iapPurchased: Boolean) {
        set(get().copy(iapPurchased = iapPurchased))
    }

    companion object {
        /**
         * Fahrenheit values used when no threshold is saved; public, unlike the keys.
         */
        const val DEFAULT_COLD_THRESHOLD = 45
        const val DEFAULT_HOT_THRESHOLD = 75
        /**
         * These key strings are what is stored on disk; renaming one makes values saved earlier
         * unreachable, and the defaults are then read instead.
         */
        private const val KEY_UNIT = "temperature_unit"
        private const val KEY_FILTER_PROFANITY = "filter_profanity"
        private const val KEY_IAP_PURCHASED = "iap_purchased"
        private const val KEY_COLD = "cold_temperature_threshold"
        private const val KEY_HOT = "hot_temperature_threshold"
        private const val KEY_VERSION = "version"
        private const val KEY_DEMO_MODE = "demo_mode"
        private const val KEY_TEXT_TO_SPEECH = "text_to_speech_enabled"
    }
}
