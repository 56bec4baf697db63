/*
 * Background job that reads the saved service state from the database, fetches weather for its
 * location, converts temperatures to the user's chosen unit and reposts the service notification
 * with the result. Koin supplies both repositories, so they must be registered before WorkManager
 * runs this worker. A missing state, or any exception thrown by the fetch, the conversion or the
 * notify call, ends the run with Result.failure() instead of a retry.
 */
package com.renredex.funnyweather.service

import android.content.Context
import androidx.core.app.NotificationManagerCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.renredex.funnyweather.AppDatabase
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.model.CompleteWeatherUpdate
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureConverter
import com.renredex.funnyweather.weather.WeatherRepository
import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

class RefreshWeatherWorker(val context: Context, workerParams: WorkerParameters) :
    CoroutineWorker(context, workerParams), KoinComponent {

    private val weatherRepository: WeatherRepository by inject()
    private val userPrefsRepository: UserPrefsRepository by inject()

    override suspend fun doWork(): Result {

        val dao = AppDatabase.getInstance(context).weatherServiceStateDao
        val prefs = userPrefsRepository.get()

        // With no stored state there is no location to refresh, so the run fails at once.
        val state = dao.get() ?: return Result.failure()

        val update = try {
            weatherRepository.getWeather(
                state.location,
                true
            )
        } catch (e: Exception) {
            return Result.failure()
        }

        try {
            // Conversion happens before posting so the title shows the preferred unit; posting
            // under WeatherNotification.ID overwrites the foreground service's notification in
            // place.
            val convertedUpdate = TemperatureConverter.convertUpdateToTemperatureUnits(update, prefs.temperatureUnit)
            updateNotification(context, convertedUpdate, state.location)
        } catch (e: Exception) {
            return Result.failure()
        }

        return Result.success()
    }

    private fun updateNotification(
        context: Context,
        weather: CompleteWeatherUpdate,
        location: Location
    ) {
        with(NotificationManagerCompat.from(context)) {
            notify(
                WeatherNotification.ID,
                WeatherNotification.create(context, weather, location)
            )
        }
    }
}
