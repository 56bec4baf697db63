/*
 * Exercises the home-screen widget through Robolectric's shadow AppWidgetManager. Widgets are made
 * with createWidget, their per-widget rows are written to and read from the Koin WidgetDataDao,
 * and updates are started by sending the system update broadcast to WeatherAppWidget. What a
 * widget shows is read back with getViewFor, while lastRefreshAttemptMillis and lastState in the
 * stored row show whether and how a fetch was attempted. The tests cover the shown weather and
 * unit, refresh and configure taps acting on their own widget only, fallbacks after a failed
 * fetch, and the 50-minute rule for when a widget is due.
 */
package com.renredex.funnyweather.widget

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureUnit
import com.renredex.funnyweather.util.Formatter
import com.renredex.funnyweather.widget.configure.WidgetData
import com.renredex.funnyweather.widget.configure.WidgetDataDao
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset
import java.util.Date
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class WeatherAppWidgetTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The shadow gives access to createWidget and getViewFor, which the real AppWidgetManager
     * lacks.
     */
    private val widgets = shadowOf(AppWidgetManager.getInstance(app))
    /**
     * Lazy, so the DAO is looked up in Koin on first use rather than when the test class is built.
     */
    private val dao by lazy { GlobalContext.get().get<WidgetDataDao>() }
    private val oslo = Location("Oslo", 59.91, 10.75)


    @After
    fun resetClock() {
        TestApp.backend.clock = Clock.systemUTC()
    }

    /** A widget placed on the home screen: with no data yet it asks to be configured. */
    private fun newWidget() = widgets.createWidget(WeatherAppWidget::class.java, R.layout.weather_app_widget)
        .also { id -> TestApp.waitUntil { shows(id, R.id.configureLayout) } }

    private fun shows(id: Int, layout: Int) = widgets.getViewFor(id).findViewById<View>(layout).visibility == View.VISIBLE
    private fun text(id: Int, view: Int) = widgets.getViewFor(id).findViewById<TextView>(view).text.toString()
    /**
     * !! fails the test if the widget has no stored row.
     */
    private fun stored(id: Int) = runBlocking { dao.get(id)!! }
    private fun save(data: WidgetData) = runBlocking { dao.upsert(data) }

    /** The system's periodic update broadcast. */
    private fun systemUpdate(vararg ids: Int) = app.sendBroadcast(
        Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setClass(app, WeatherAppWidget::class.java)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids)
    )

    @Test
    fun configuredWidgetsShowTheBackendWeatherInTheChosenUnitAndEachRefreshButtonRefreshesItsOwn() {
        val id = newWidget()
        val other = newWidget()
        val prefs = GlobalContext.get().get<UserPrefsRepository>()
        // Celsius is stored before the update, so the widget text is expected in °C.
        runBlocking { prefs.set(prefs.get().copy(temperatureUnit = TemperatureUnit.CELSIUS)) }
        // No last attempt and no state, so both widgets are due on the first update.
        save(WidgetData(id, oslo, null, null))
        save(WidgetData(other, oslo, null, null))
        // Fixed, so the backend gives the same weather to the widgets and to the direct service
        // call below.
        TestApp.backend.clock = Clock.fixed(Instant.now(), ZoneOffset.UTC)

        systemUpdate(id, other)
        TestApp.waitUntil { shows(id, R.id.weatherLayout) && shows(other, R.id.weatherLayout) }
        val fahrenheit = runBlocking {
            // Fetches the same place directly to learn the temperature the backend gives; the
            // conversion below treats it as °F.
            provideWidgetWeatherService().getWidgetWeatherUpdates(GetWidgetWeatherUpdateRequest(listOf(oslo)), true,
                UserPrefsRepository.DEFAULT_COLD_THRESHOLD, UserPrefsRepository.DEFAULT_HOT_THRESHOLD)
        }.updates[0].temperature
        assertEquals("Oslo", text(id, R.id.cityTextView))
        // (°F − 32) × 5 / 9, e.g. 50 °F becomes 10 °C; the widget must show that value formatted.
        assertEquals(Formatter.temperature.format((fahrenheit - 32) * 5 / 9), text(id, R.id.temperatureTextView))

        // Within the 50 minutes only the refresh button (a forced refresh) fetches again, and only
        // for the widget tapped.
        for ((tapped, untouched) in listOf(id to other, other to id)) {
            // The wait below needs a strictly later attempt time, which proves the tap started a
            // new fetch.
            val lastAttempt = stored(tapped).lastRefreshAttemptMillis!!
            val untouchedAttempt = stored(untouched).lastRefreshAttemptMillis
            widgets.getViewFor(tapped).findViewById<View>(R.id.refreshButton).performClick()
            TestApp.waitUntil { stored(tapped).lastRefreshAttemptMillis!! > lastAttempt }
            assertEquals(true, stored(tapped).lastState?.success)
            // The other widget's attempt time is unchanged, so each refresh touched only the
            // widget it was tapped on.
            assertEquals(untouchedAttempt, stored(untouched).lastRefreshAttemptMillis)
        }
    }

    @Test
    fun tappingAnUnconfiguredWidgetConfiguresThatWidget() {
        val ids = listOf(newWidget(), newWidget())
        for (id in ids) {
            widgets.getViewFor(id).findViewById<View>(R.id.container).performClick()
            // nextStartedActivity also removes the intent from Robolectric's queue, so the second
            // pass reads the activity its own tap started.
            val started = shadowOf(app).nextStartedActivity
            // -1 is what getIntExtra returns when the extra is missing.
            assertEquals(id, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1))
        }
    }

    @Test
    fun widgetsNotDueShowTheirLastStateAndAFailedFetchFallsBackForEveryDueWidget() {
        val recent = newWidget()
        val unshown = newWidget()
        val stale = newWidget()
        val now = System.currentTimeMillis()
        val bergen = WidgetViewState(now, "12°", "Bergen", "Wet again", WeatherCondition.RAIN.id,
            app.resources.getResourceName(R.color.navy), true)
        // Attempted 10 minutes ago, under the 50-minute threshold, so not due; its attempt time
        // must stay as stored.
        save(WidgetData(recent, oslo, now - 10 * 60_000, bergen))
        // The backend refuses this place, and the due widgets share one request, so both fail.
        save(WidgetData(unshown, Location("Nowhere", 100.0, 0.0), null, null))
        // Attempted 60 minutes ago, past 50, so due along with the unshown widget.
        save(WidgetData(stale, oslo, now - 60 * 60_000, bergen))

        systemUpdate(recent, unshown, stale)
        // Waits until both due widgets have stored an outcome.
        TestApp.waitUntil { stored(unshown).lastState != null && stored(stale).lastState?.success == false }
        assertEquals(now - 10 * 60_000, stored(recent).lastRefreshAttemptMillis)
        // The failed widget with no earlier state shows the refresh layout, while the other two
        // show weather.
        assertEquals(listOf(true, true, true), listOf(
            shows(recent, R.id.weatherLayout), shows(unshown, R.id.refreshLayout), shows(stale, R.id.weatherLayout)
        ))
        // The stale widget still shows its last state's city after the failed fetch.
        assertEquals("Bergen", text(stale, R.id.cityTextView))
        assertEquals(getFailedWidgetViewState(), stored(unshown).lastState)
        // The stale widget keeps its last state, only marked unsuccessful.
        assertEquals(bergen.copy(success = false), stored(stale).lastState)
    }

    @Test
    fun aRefreshIsDueFiftyMinutesAfterTheLastAttemptOrWhenThereWasNone() {
        val now = Date()
        // due(ago) builds a row whose last attempt was ago milliseconds before now; null means
        // never attempted.
        fun due(ago: Long?) = isRefreshThresholdMet(WidgetData(1, oslo, ago?.let { now.time - it }, null), now)
        // 3,000,000 ms is exactly 50 minutes (50 × 60,000), so 50 minutes counts as due and one
        // millisecond less does not.
        assertEquals(listOf(true, true, false), listOf(due(null), due(3_000_000), due(2_999_999)))
    }
}
