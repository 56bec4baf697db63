package com.renredex.funnyweather.widget

import com.renredex.funnyweather.location.Location

/**
 * The weather for one widget's location; temperature is in Fahrenheit as the backend sends it,
 * condition is a WeatherCondition id.
 */
data class WidgetWeatherUpdate(
    val location: Location,
    val temperature: Double,
    val phrase: String,
    val condition: String
)
