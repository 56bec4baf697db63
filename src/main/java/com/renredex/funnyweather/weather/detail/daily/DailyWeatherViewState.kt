/*
 * Loading comes first, then either Error or Success holding the daily list DailyWeatherViewModel
 * loaded.
 */
package com.renredex.funnyweather.weather.detail.daily

import com.renredex.funnyweather.model.DailyWeatherUpdate

sealed class DailyWeatherViewState {
    object Loading : DailyWeatherViewState()
    object Error : DailyWeatherViewState()
    data class Success(val daily: List<DailyWeatherUpdate>) : DailyWeatherViewState()
}
