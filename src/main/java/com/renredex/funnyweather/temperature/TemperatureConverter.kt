/*
 * Each conversion builds a new update with copy and leaves the one passed in unchanged. The full
 * update converts current, daily and hourly temperatures; the widget update has a single
 * temperature.
 */
package com.renredex.funnyweather.temperature

import com.renredex.funnyweather.model.CompleteWeatherUpdate
import com.renredex.funnyweather.widget.WidgetWeatherUpdate

/**
 * Converts backend updates, whose temperatures are in Fahrenheit, to the unit the user chose.
 * Only temperatures change; every other value is kept.
 */
object TemperatureConverter {

    fun convertUpdateToTemperatureUnits(
        update: CompleteWeatherUpdate,
        unit: TemperatureUnit
    ): CompleteWeatherUpdate {
        // For Fahrenheit the same object is returned without copying, since no value would change.
        if (unit == TemperatureUnit.FAHRENHEIT) {
            return update
        }
        return update.copy(
            current = update.current.copy(
                temperature = convert(update.current.temperature, unit),
                feelsLikeTemp = convert(update.current.feelsLikeTemp, unit)
            ),
            daily = update.daily.map {
                it.copy(
                    temperatureLow = convert(it.temperatureLow, unit),
                    temperatureHigh = convert(it.temperatureHigh, unit)
                )
            },
            hourly = update.hourly.map { it.copy(temperature = convert(it.temperature, unit)) }
        )
    }

    /**
     * Unlike the full update there is no early return: convert passes Fahrenheit through, and a
     * copy is still made.
     */
    fun convertWidgetUpdateToTemperatureUnits(
        update: WidgetWeatherUpdate,
        unit: TemperatureUnit
    ): WidgetWeatherUpdate = update.copy(temperature = convert(update.temperature, unit))

    private fun convert(fahrenheit: Double, unit: TemperatureUnit): Double =
        when (unit) {
            TemperatureUnit.FAHRENHEIT -> fahrenheit
            // Worked example: 77°F gives (77 - 32) * 5 / 9 = 25°C; values stay Double, so rounding
            // is left to the display format.
            TemperatureUnit.CELSIUS -> (fahrenheit - 32) * 5 / 9
        }
}
