/*
 * Holds one hour's forecast as an immutable data class, so instances compare and copy by value.
 */
package com.renredex.funnyweather.model

/**
 * The last six readings are nullable, while the first six fields are always required.
 */
data class HourlyWeatherUpdate(
        val timestamp: Long,
        val id: String,
        val description: String,
        val precipitationProbability: Double,
        val precipitationType: String,
        val temperature: Double,
        val cloudCover: Double?,
        val windSpeed: Double?,
        val humidity: Double?,
        val pressure: Double?,
        val visibility: Double?,
        val uvIndex: Int?
)
