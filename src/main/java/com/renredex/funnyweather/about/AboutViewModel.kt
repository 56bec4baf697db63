/*
 * Backs the settings screen. loadState reads the stored UserPrefs into an AboutViewState, and save
 * merges the edited fields into the stored prefs and writes them back. After a save, viewEffect
 * carries a one-shot snackbar signal that the screen resets with clearViewEffect. Both run in
 * viewModelScope, so the LiveData values are set on the main thread.
 */
package com.renredex.funnyweather.about

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renredex.funnyweather.preferences.UserPrefs
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureUnit
import kotlinx.coroutines.launch

class AboutViewModel(private val userPrefsRepository: UserPrefsRepository) : ViewModel() {
    val viewState = MutableLiveData<AboutViewState>()
    val viewEffect = MutableLiveData<AboutViewEffect>()

    fun loadState() {
        viewModelScope.launch {
            showPrefs(userPrefsRepository.get())
        }
    }

    /**
     * Threshold text that is empty or not a whole number keeps the stored threshold. The purchase
     * flag and the rest of the stored prefs are kept as they are.
     */
    fun save(
        temperatureUnit: TemperatureUnit,
        filterProfanity: Boolean,
        coldTemperatureThreshold: String,
        hotTemperatureThreshold: String,
        textToSpeechEnabled: Boolean,
        demoMode: Boolean
    ) {
        viewModelScope.launch {
            val current = userPrefsRepository.get()
            // The threshold text is trimmed before parsing. For example, " 12 " gives 12, while
            // "12.5" or blank text parses to null, so the current threshold is kept.
            val userPrefs = current.copy(
                temperatureUnit = temperatureUnit,
                filterProfanity = filterProfanity,
                coldTemperatureThreshold = coldTemperatureThreshold.trim().toIntOrNull()
                    ?: current.coldTemperatureThreshold,
                hotTemperatureThreshold = hotTemperatureThreshold.trim().toIntOrNull()
                    ?: current.hotTemperatureThreshold,
                textToSpeechEnabled = textToSpeechEnabled,
                demoMode = demoMode
            )
            userPrefsRepository.set(userPrefs)
            // The fields show what was stored, so rejected threshold text is replaced.
            showPrefs(userPrefs)
            // This is set after viewState, so the fields already show the stored values when the
            // snackbar appears.
            viewEffect.value = AboutViewEffect.ShowSavedSnackbar
        }
    }

    fun clearViewEffect() {
        // Setting a LiveData value notifies observers even when the value is equal, so the check
        // stops a repeated None from reaching them.
        if (viewEffect.value != AboutViewEffect.None) {
            viewEffect.value = AboutViewEffect.None
        }
    }

    private fun showPrefs(userPrefs: UserPrefs) {
        // Only CELSIUS turns on the metric switch; any other unit shows it off.
        viewState.value = AboutViewState.Success(
            useMetricTemperatures = userPrefs.temperatureUnit == TemperatureUnit.CELSIUS,
            hideProfanity = userPrefs.filterProfanity,
            coldWeatherThreshold = userPrefs.coldTemperatureThreshold,
            hotWeatherThreshold = userPrefs.hotTemperatureThreshold,
            textToSpeechEnabled = userPrefs.textToSpeechEnabled,
            iapPurchased = userPrefs.iapPurchased,
            demoMode = userPrefs.demoMode
        )
    }
}
