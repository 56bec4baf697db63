/*
 * Covers the weather foreground service, its RefreshWeatherWorker, and the DAO that holds the
 * service's saved state. The first test saves state through ConfigureWeatherServiceViewModel and
 * starts the service with Robolectric. It then compares the notification the worker posts with the
 * weather the repository returns for the same place. The backend clock is fixed in that test, and
 * resetClock sets it back to the system clock after every test so later tests start from real
 * time.
 */
package com.renredex.funnyweather.service

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.test.core.app.ApplicationProvider
import androidx.work.ListenableWorker
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.service.configure.ConfigureWeatherServiceViewEffect
import com.renredex.funnyweather.service.configure.ConfigureWeatherServiceViewModel
import com.renredex.funnyweather.util.Formatter
import com.renredex.funnyweather.weather.WeatherRepository
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherForegroundServiceTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val oslo = Location("Oslo", 59.91, 10.75)


    @After
    fun resetClock() {
        TestApp.backend.clock = Clock.systemUTC()
    }

    /**
     * Null when the notification has no extra under the given key.
     */
    private fun Notification.text(key: String) = extras.getCharSequence(key)?.toString()

    @Test
    fun startedServiceShowsItsFirstNotificationThenTheWorkerPostsCityTemperatureAndPhrase() {
        // Freezing the backend clock keeps the values compared below from differing by the moment
        // they were fetched.
        TestApp.backend.clock = Clock.fixed(Instant.now(), ZoneOffset.UTC)
        val viewModel = GlobalContext.get().get<ConfigureWeatherServiceViewModel>()
        viewModel.saveWeatherServiceState(oslo, true)
        // The view model answers a save with a ToggleService effect. Waiting for it makes sure the
        // state is stored before the service starts.
        TestApp.waitUntil { viewModel.viewEffect.value is ConfigureWeatherServiceViewEffect.ToggleService }

        // startCommand(0, 1) delivers flags 0 and start id 1.
        val service = Robolectric.buildService(WeatherForegroundService::class.java).create().startCommand(0, 1).get()
        val first = shadowOf(service).lastForegroundNotification
        assertEquals(app.getString(R.string.notification_initial_text), first.text(Notification.EXTRA_TEXT))
        // Starting the service enqueues exactly one unique work under this id.
        val hourly = WorkManager.getInstance(app)
            .getWorkInfosForUniqueWork(WeatherForegroundService.PERIODIC_WORK_ID_REFRESH_WEATHER).get()
        assertEquals(1, hourly.size)

        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        // The first notification's title is the app name, so a different title means the worker
        // has posted its update.
        TestApp.waitUntil { notifications.getNotification(WeatherNotification.ID)?.text(Notification.EXTRA_TITLE) != app.getString(R.string.app_name) }
        // The worker's fetch, as the repository cached it.
        val weather = runBlocking { GlobalContext.get().get<WeatherRepository>().getWeather(oslo) }
        val posted = notifications.getNotification(WeatherNotification.ID)
        // The title joins the city and the formatted temperature with " - ".
        assertEquals("Oslo - " + Formatter.temperature.format(weather.current.temperature), posted.text(Notification.EXTRA_TITLE))
        assertEquals(weather.current.phraseRef?.text, posted.text(Notification.EXTRA_TEXT))
    }

    @Test
    fun refreshWorkerFailsWithoutASavedStateOrWhenTheFetchFails() = runBlocking {
        // Built outside WorkManager's scheduling, so doWork can be called directly, and twice.
        val worker = TestListenableWorkerBuilder<RefreshWeatherWorker>(app).build()
        assertEquals(ListenableWorker.Result.failure(), worker.doWork())
        // Latitude 100 lies outside the -90..90 range. With a state now saved, the worker reaches
        // its fetch, and the test expects that fetch to fail and the result to be failure again.
        GlobalContext.get().get<WeatherServiceStateDao>().set(WeatherServiceState(true, Location("Nowhere", 100.0, 0.0)))
        assertEquals(ListenableWorker.Result.failure(), worker.doWork())
    }

    @Test
    fun theStateDaoKeepsOnlyTheLastSavedState() = runBlocking {
        val states = GlobalContext.get().get<WeatherServiceStateDao>()
        states.set(WeatherServiceState(true, oslo))
        states.set(WeatherServiceState(false, Location("Bergen", 60.39, 5.32)))
        // The second set replaces the first, so get returns only the Bergen state.
        assertEquals(WeatherServiceState(false, Location("Bergen", 60.39, 5.32)), states.get())
    }
}
