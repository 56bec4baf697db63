/*
 * Holds one location's weather snapshot: current conditions plus daily and hourly lists, with
 * value equality from being a data class.
 */
package com.renredex.funnyweather.model

data class CompleteWeatherUpdate(
        val timestamp: Long,
        val sunrise: Long,
        val sunset: Long,
        val latitude: Double,
        val longitude: Double,
        val current: CurrentWeatherUpdate,
        val daily: List<DailyWeatherUpdate>,
        val hourly: List<HourlyWeatherUpdate>
)
