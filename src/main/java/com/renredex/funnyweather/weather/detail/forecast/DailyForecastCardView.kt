/*
 * Wraps each daily update in Forecast.Daily and hands the list to the base card's forecast
 * property for display; null is stored as an empty list.
 */
package com.renredex.funnyweather.weather.detail.forecast

import android.content.Context
import android.util.AttributeSet

import com.renredex.funnyweather.model.DailyWeatherUpdate

class DailyForecastCardView(context: Context, attrs: AttributeSet?) :
        ForecastCardView(context, attrs) {
    var dailyForecast: List<DailyWeatherUpdate> ? = null
        set(value) {
            field = value ?: listOf()
            forecast = field?.map { Forecast.Daily(it) }
        }
}
