/*
 * Loads only once, in init, so every observer of viewState sees the same result; to load again
 * needs a new instance. It reuses shownUpdate from the detail screen, so its list matches what the
 * weather and detail screens show, and it keeps only the daily part.
 */
package com.renredex.funnyweather.weather.detail.daily

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.weather.DemoWeatherRepository
import com.renredex.funnyweather.weather.WeatherRepository
import com.renredex.funnyweather.weather.detail.shownUpdate
import kotlinx.coroutines.launch

/**
 * Loads the daily forecast of the selected place (the demo weather in demo mode) as soon as it is
 * created, in the user's temperature unit.
 */
class DailyWeatherViewModel(
    private val userPrefsRepository: UserPrefsRepository,
    private val weatherRepository: WeatherRepository,
    private val demoWeatherRepository: DemoWeatherRepository,
    private val locationRepository: LocationRepository
) : ViewModel() {

    val viewState = MutableLiveData<DailyWeatherViewState>()

    init {
        // This is set before the coroutine starts, so observers see Loading before any result.
        viewState.value = DailyWeatherViewState.Loading
        viewModelScope.launch {
            try {
                viewState.value = DailyWeatherViewState.Success(
                    shownUpdate(userPrefsRepository.get(), weatherRepository, demoWeatherRepository, locationRepository)
                        .daily
                )
            } catch (e: Exception) {
                // A missing selected location or any other failure ends as Error.
                Analytics.log("DailyWeatherViewModel", "Error loading daily weather", e)
                viewState.value = DailyWeatherViewState.Error
            }
        }
    }
}
