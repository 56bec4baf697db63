/*
 * Immutable record of one day's forecast, including a low and high temperature rather than the
 * single reading CurrentWeatherUpdate has.
 */
package com.renredex.funnyweather.model

data class DailyWeatherUpdate (
    val timestamp: Long,
    val id: String,
    val description: String,
    val precipitationProbability: Double,
    val precipitationType: String,
    val temperatureLow: Double,
    val temperatureHigh: Double,
    val sunset: Long?,
    val sunrise: Long?,
    val cloudCover: Double?,
    val windSpeed: Double?,
    val humidity: Double?,
    val pressure: Double?,
    val visibility: Double?,
    val uvIndex: Int?
)
