/*
 * Checks the daily forecast list on its own: host() adds DailyWeatherFragment to a bare
 * AppCompatActivity and returns once the fragment's views exist. With a saved place, the row count
 * and first row must match the forecast the Koin WeatherRepository gives for that place; with no
 * saved place, the generic error appears and the list stays empty.
 */
package com.renredex.funnyweather.weather.detail.daily

import android.app.Application
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.util.Formatter
import com.renredex.funnyweather.weather.WeatherRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner

/** DailyWeatherFragment has no route, so it is hosted on its own in an AppCompat activity. */
@RunWith(RobolectricTestRunner::class)
class DailyWeatherFragmentTest : AppTest() {

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private fun host(): AppCompatActivity =
        TestApp.open(AppCompatActivity::class.java).get().also {
            // commitNow runs the transaction before returning, so the fragment's views can be
            // looked up at once; a plain commit would leave it pending.
            it.supportFragmentManager.beginTransaction().add(android.R.id.content, DailyWeatherFragment()).commitNow()
        }

    @Test
    fun listsTheSelectedPlacesDailyForecast() {
        val paris = Location("Paris", 48.85, 2.35)
        // Saved before hosting, so the place is stored by the time the fragment loads.
        runBlocking { LocationRepository(app).save(paris) }
        val activity = host()
        val list = activity.findViewById<RecyclerView>(R.id.dailyWeatherRecyclerView)
        // Rows appear only after the asynchronous load, so the count and row checks wait for the
        // first child.
        TestApp.waitUntil { list.childCount > 0 }
        val daily = runBlocking { GlobalContext.get().get<WeatherRepository>().getWeather(paris) }.daily
        assertEquals(daily.size, list.adapter!!.itemCount)
        val row = list.getChildAt(0)
        // Seconds times 1000 give the milliseconds the formatter takes.
        assertEquals(Formatter.dateFormat.format(daily[0].timestamp * 1000), row.findViewById<TextView>(R.id.dateTextView).text)
        assertEquals(Formatter.temperature.format(daily[0].temperatureHigh), row.findViewById<TextView>(R.id.tempHighTextView).text)
    }

    @Test
    fun noPlaceShowsTheErrorSnackbar() {
        val activity = host()
        val error = activity.getString(R.string.error_text_generic)
        TestApp.waitUntil { TestApp.shownTexts(activity.window.decorView).contains(error) }
        // The adapter exists even on failure but holds no items.
        assertEquals(0, activity.findViewById<RecyclerView>(R.id.dailyWeatherRecyclerView).adapter!!.itemCount)
    }
}
