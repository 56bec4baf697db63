package com.renredex.funnyweather.temperature

/**
 * The unit temperatures are shown in; the backend always answers in FAHRENHEIT.
 */
enum class TemperatureUnit {
    CELSIUS,
    FAHRENHEIT
}
