/*
 * Tags an update as hourly or daily, so one adapter list can hold both and choose each row's
 * layout.
 */
package com.renredex.funnyweather.weather.detail.forecast

import com.renredex.funnyweather.model.DailyWeatherUpdate
import com.renredex.funnyweather.model.HourlyWeatherUpdate

sealed class Forecast {
    class Hourly(val update: HourlyWeatherUpdate) : Forecast()
    class Daily(val update: DailyWeatherUpdate) : Forecast()
}
