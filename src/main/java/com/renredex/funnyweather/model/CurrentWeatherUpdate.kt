/*
 * Immutable record of present conditions; as a data class it gets generated equals, hashCode, copy
 * and toString over every field below.
 */
package com.renredex.funnyweather.model

data class CurrentWeatherUpdate(

        val timestamp: Long,
        val id: String,
        val description: String,
        val precipitationProbability: Double,
        val precipitationType: String,
        val temperature: Double,
        val phraseRef: Phrase?,
        val uvIndex: Int,
        val windSpeed: Double,
        val feelsLikeTemp: Double,
        val humidity: Double,
        val cloudCover: Double,
        val summary: Summary?
)
