/*
 * Horizontally laid-out card whose hourlyForecast setter wraps each update in Forecast.Hourly and
 * passes the list to the base forecast property; it starts empty and does not accept null.
 */
package com.renredex.funnyweather.weather.detail.forecast

import android.content.Context
import android.util.AttributeSet

import com.renredex.funnyweather.model.HourlyWeatherUpdate

class HourlyForecastCardView (context: Context, attrs: AttributeSet?):
        ForecastCardView(context, attrs, horizontal = true) {

    var hourlyForecast: List<HourlyWeatherUpdate> = listOf<HourlyWeatherUpdate>()
        set(value) {
            field = value
            forecast = value.map { Forecast.Hourly(it) }
        }
}
