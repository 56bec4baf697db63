package com.renredex.funnyweather.widget

import android.content.Context
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.util.Formatter
import com.renredex.funnyweather.widget.configure.WidgetData
import java.util.Date

/**
 * Builds a successful widget view state from the given weather update, picking a random
 * background color that fits the weather condition and temperature.
 */
fun getWidgetViewState(
    context: Context,
    weather: WidgetWeatherUpdate
): WidgetViewState =
    WidgetViewState(
        timeMillis = Date().time,
        temperature = Formatter.temperature.format(weather.temperature),
        location = weather.location.name,
        phrase = weather.phrase,
        condition = weather.condition,
        background = context.resources.getResourceName(
            WeatherCondition.toColors(
                WeatherCondition.fromId(weather.condition)!!,
                weather.temperature
            ).random()
        ),
        isSuccess = true
    )

/**
 * Determines if the refresh threshold has been met since the last refresh attempt.
 *
 * @return `true` if the time elapsed since the last refresh attempt is greater than or equal to
 * 50 minutes.
 */
fun isRefreshThresholdMet(data: WidgetData, now: Date): Boolean {
    // A missing last attempt counts as time zero, so a widget that has never refreshed always
    // meets the threshold.
    val lastRefresh = data.lastRefreshAttemptMillis ?: 0L
    // 50 minutes: 50 × 60 × 1000 = 3,000,000 ms.
    val minMillis = 3_000_000L
    return now.time - lastRefresh >= minMillis
}

/**
 * With a previous state, its shown data is kept and only isSuccess turns false; without one, every
 * field is empty and timeMillis is 0.
 */
fun getFailedWidgetViewState(lastState: WidgetViewState? = null): WidgetViewState {
    return lastState
        ?.copy(isSuccess = false)
        ?: WidgetViewState(
            timeMillis = 0,
            temperature = "",
            location = "",
            phrase = "",
            condition = "",
            background = "",
            isSuccess = false
        )
}
