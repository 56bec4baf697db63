/*
 * Refreshes home-screen weather widgets in the background: the worker reads widget ids from its
 * input data, loads each stored WidgetData, shows a loading view, then asks the weather repository
 * for all widget locations in a single call. Each widget is then given either a fresh view state,
 * built with the user's temperature unit, or a fallback view. Either way, its refresh attempt time
 * and last state are saved back through the DAO. Top-level helpers build the success and failure
 * view states and decide whether enough time has passed since the last attempt.
 */
package com.renredex.funnyweather.widget

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureConverter
import com.renredex.funnyweather.util.Formatter
import com.renredex.funnyweather.weather.WeatherRepository
import com.renredex.funnyweather.widget.configure.WidgetData
import com.renredex.funnyweather.widget.configure.WidgetDataDao
import com.renredex.funnyweather.widget.util.WidgetViewStateUtils
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject
import java.util.Date

class RefreshWidgetWorker(val context: Context, workerParams: WorkerParameters) : CoroutineWorker(context, workerParams), KoinComponent {
    /**
     * Dependencies are resolved lazily from Koin on first use, so they must be registered before
     * the worker runs.
     */
    private val weatherRepository: WeatherRepository by inject()
    private val userPrefsRepository: UserPrefsRepository by inject()
    private val widgetDataDao: WidgetDataDao by inject()

    override suspend fun doWork(): Result {
        // Missing ids are the only failure result; a failed weather fetch still ends in success,
        // because every widget gets a fallback view.
        val widgetIds = inputData.getIntArray(DATA_KEY_WIDGET_IDS) ?: return Result.failure()
        // Ids with no stored data are dropped, so later positions refer to this filtered list, not
        // to the input array.
        val widgets = widgetIds.map { widgetDataDao.get(it) }.filterNotNull()
        refreshWidgets(widgets)

        return Result.success()
    }

    private suspend fun refreshWidgets(widgets: List<WidgetData>) {
        for (widget in widgets) {
            WidgetViewStateUtils.displayLoading(context, widget.widgetId)
        }

        // This placeholder is what gets logged when the repository returns fewer updates than
        // widgets without throwing.
        var updateError = Exception("Unknown error")
        val widgetUpdates = try {
            weatherRepository.getWeatherForWidgets(widgets.map { it.location })
        } catch (e: Exception) {
            updateError = e
            emptyList()
        }

        // One timestamp is shared by all widgets in this run.
        val currentTimestamp = Date().time

        val userPrefs = userPrefsRepository.get()

        for (widget in widgets) {
            val widgetId = widget.widgetId

            // Updates are matched to widgets by position
            val update = widgetUpdates.getOrNull(widgets.indexOf(widget))

            if (update == null) {
                Analytics.log(TAG, "Couldn't find update for widgetId $widgetId - w: ${widgets.size}, u: ${widgetUpdates.size}", updateError)
                val lastState = widget.lastState
                if (lastState != null) {
                    WidgetViewStateUtils.displayWidgetViewState(context, widgetId, lastState)
                } else {
                    WidgetViewStateUtils.displayManualRefresh(context, widgetId)
                }

                // The stored state keeps the last shown data with success false, or is a blank
                // state when nothing was shown before.
                widgetDataDao.upsert(widget.copy(lastRefreshAttemptMillis = currentTimestamp, lastState = getFailedWidgetViewState(lastState)))
            } else {
                val updateWithTemperatureUnits =
                    TemperatureConverter.convertWidgetUpdateToTemperatureUnits(update, userPrefs.temperatureUnit)
                val state = getWidgetViewState(context, updateWithTemperatureUnits)
                WidgetViewStateUtils.displayWidgetViewState(context, widgetId, state)

                widgetDataDao.upsert(widget.copy(lastRefreshAttemptMillis = currentTimestamp, lastState = state))
            }
        }
    }

    companion object {
        /**
         * The key under which the enqueuing code must put an int array of widget ids.
         */
        const val DATA_KEY_WIDGET_IDS = "widgetIds"
        const val TAG = "RefreshWidgetWorker"
    }
}

/**
 * Builds a successful widget view state from the given weather update, picking a random
 * background color that fits the weather condition and temperature.
 */
fun getWidgetViewState(
    context: Context,
    weather: WidgetWeatherUpdate
): WidgetViewState =
    WidgetViewState(
        lastRefreshMillis = Date().time,
        temperature = Formatter.temperature.format(weather.temperature),
        city = weather.location.name,
        phrase = weather.phrase,
        condition = weather.condition,
        backgroundResourceName = context.resources.getResourceName(
            WeatherCondition.toColors(
                WeatherCondition.fromId(weather.condition)!!,
                weather.temperature
            ).random()
        ),
        success = true
    )

/**
 * Determines if the refresh threshold has been met since the last refresh attempt.
 *
 * @return `true` if the time elapsed since the last refresh attempt is greater than or equal to
 * 50 minutes.
 */
fun isRefreshThresholdMet(data: WidgetData, now: Date): Boolean {
    // A never-attempted widget counts as last refreshed at 0 ms, so the threshold is met for any
    // present time.
    val lastRefresh = data.lastRefreshAttemptMillis ?: 0L
    return now.time - lastRefresh >= WeatherAppWidget.REFRESH_TIME_MILLIS
}

/**
 * With a previous state, its shown data is kept and only success turns false; without one, every
 * field is empty and lastRefreshMillis is 0.
 */
fun getFailedWidgetViewState(lastState: WidgetViewState? = null): WidgetViewState {
    return lastState
        ?.copy(success = false)
        ?: WidgetViewState(
            lastRefreshMillis = 0,
            temperature = "",
            city = "",
            phrase = "",
            condition = "",
            backgroundResourceName = "",
            success = false
        )
}
