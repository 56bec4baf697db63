/*
 * Drives the whole app on Robolectric through MainActivity and its NavController, with a returning
 * user whose place is Paris unless a test passes another. Three tests open the detail by tapping a
 * forecast card item, as a user would. The other navigates straight to the detail after a failed
 * load. Expected texts are built with the same Formatter the screen uses, from the weather the
 * Koin WeatherRepository gives for the same place, so the checks compare against computed values,
 * not fixed strings. Preferences and the backend clock are set before startOnWeather, so they are
 * in place when the screen first loads.
 */
package com.renredex.funnyweather.weather.detail

import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.navigation.NavController
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.iap.IapFragmentArgs
import com.renredex.funnyweather.iap.IapFragmentDestination
import com.renredex.funnyweather.iap.IapFragmentSource
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.model.CompleteWeatherUpdate
import com.renredex.funnyweather.model.Precipitation
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureUnit
import com.renredex.funnyweather.util.Formatter
import com.renredex.funnyweather.weather.WeatherRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import java.time.Clock
import java.time.Instant
import java.time.ZoneOffset

/** The detail screen for a day or an hour, opened from the weather screen's forecast cards. */
@RunWith(RobolectricTestRunner::class)
class DetailFragmentTest : AppTest() {

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val paris = Location("Paris", 48.85, 2.35)
    private lateinit var activity: MainActivity
    private lateinit var nav: NavController

    @After
    fun resetClock() {
        // Puts back the clock that the night test fixes, so tests run after it get weather for the
        // current time again.
        TestApp.backend.clock = Clock.systemUTC()
    }

    /**
     * The default place is Paris; the failed-load test passes a place with latitude 100, which the
     * backend refuses.
     */
    private fun startOnWeather(location: Location = paris) {
        returningUser(location)
        activity = TestApp.open(MainActivity::class.java).get()
        nav = TestApp.navHost(activity).navController
    }

    /** Item [index] of the weather screen's hourly or daily card, scrolled into view. */
    private fun cardItem(card: Int, index: Int): View {
        // The temperature view appears only once the weather screen has loaded its data, so the
        // list below has content to scroll.
        TestApp.waitUntil { activity.findViewById<View>(R.id.temperatureTextView) != null }
        // A RecyclerView creates views only for rows in view, so without this scroll the card
        // could never be found and the wait below would time out.
        activity.findViewById<RecyclerView>(R.id.weatherRecyclerView).scrollToPosition(1)
        TestApp.waitUntil { activity.findViewById<View>(card) != null }
        val items = activity.findViewById<View>(card).findViewById<RecyclerView>(R.id.itemRecyclerView)
        // The card's inner list binds its items lazily too, so the item at index may not exist
        // until this wait passes.
        TestApp.waitUntil { items.findViewHolderForAdapterPosition(index) != null }
        return items.findViewHolderForAdapterPosition(index)!!.itemView
    }

    /** Taps the card item as a user would and waits for the detail screen's items. */
    private fun tapForecast(card: Int, index: Int) {
        cardItem(card, index).performClick()
        // Six children means the detail list has bound every item, so itemsLocked and value see
        // all of them rather than a partial list.
        TestApp.waitUntil { nav.currentDestination?.id == R.id.detailFragment && detailItems().childCount == 6 }
    }

    private fun texts() = TestApp.shownTexts(activity.window.decorView)
    private fun detailItems() = activity.findViewById<RecyclerView>(R.id.dayItemWeatherRecyclerView)
    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE
    private fun value(item: Int) = activity.findViewById<View>(item).findViewById<TextView>(R.id.valueTextView).text.toString()
    /**
     * runBlocking because getWeather suspends; the result is for Paris whatever place the test
     * started with.
     */
    private fun cachedUpdate(): CompleteWeatherUpdate =
        runBlocking { GlobalContext.get().get<WeatherRepository>().getWeather(paris) }

    /** Whether every detail item hides its value behind the lock. */
    private fun itemsLocked(): Boolean = detailItems().let { items ->
        (0 until items.childCount).map(items::getChildAt).all {
            // all() on an empty list is true, so this check means something only because
            // tapForecast waited for six children.
            it.findViewById<View>(R.id.lockImageView).visibility == View.VISIBLE &&
                it.findViewById<View>(R.id.valueTextView).visibility != View.VISIBLE
        }
    }

    /** Clicks upgrade; the paywall opens as a pop-up and is told which detail sent the user. */
    private fun upgradeOpensPaywallFrom(source: IapFragmentSource) {
        activity.findViewById<View>(R.id.upgradeButton).performClick()
        TestApp.waitUntil { nav.currentDestination?.id == R.id.iapFragment }
        // The arguments come from the back stack entry navigation created, so this checks what the
        // detail screen passed, not only that the paywall opened.
        val args = IapFragmentArgs.fromBundle(nav.currentBackStackEntry!!.arguments!!)
        assertEquals(source, args.source)
        assertEquals(IapFragmentDestination.POP_UP, args.destination)
    }

    @Test
    fun dailyItemOpensLockedDayAndUpgradeOpensPaywall() {
        startOnWeather()
        // Index 1 is the second day in the daily card; the same index is read from the
        // repository's daily list below.
        tapForecast(R.id.dailyWeather, 1)
        val day = cachedUpdate().daily[1]
        // Timestamps are in seconds and the formatter takes milliseconds, e.g. 1700000000 becomes
        // 1700000000000.
        assertEquals(Formatter.dateFormat.format(day.timestamp * 1000), activity.findViewById<Toolbar>(R.id.toolbar).title)
        assertEquals(Formatter.temperature.format(day.temperatureHigh), value(R.id.temperatureHighDetailItem))
        assertEquals(Formatter.temperature.format(day.temperatureLow), value(R.id.temperatureLowDetailItem))
        // sunrise and sunset are nullable; !! makes the test fail with an exception for a day
        // without them.
        assertEquals(Formatter.hourMinute.format(day.sunrise!! * 1000), value(R.id.sunriseDetailItem))
        assertEquals(Formatter.hourMinute.format(day.sunset!! * 1000), value(R.id.sunsetDetailItem))
        // With no purchase stored, the item values sit behind locks and the upgrade text is shown.
        assertTrue(shown(R.id.upgradeTextView) && itemsLocked())
        upgradeOpensPaywallFrom(IapFragmentSource.Day)
    }

    @Test
    fun hourlyItemOpensHourInChosenUnitAndUpgradeSaysHour() {
        // Celsius is stored before the activity starts, so the card read below already shows °C.
        runBlocking { UserPrefsRepository(app).run { set(get().copy(temperatureUnit = TemperatureUnit.CELSIUS)) } }
        startOnWeather()
        // Read while the weather screen and its card are still shown; the detail must then show
        // this very string.
        val cardTemperature = cardItem(R.id.hourlyWeather, 2).findViewById<TextView>(R.id.temperatureTextView).text.toString()
        tapForecast(R.id.hourlyWeather, 2)
        // The hour's temperature as its card item showed it (in °C); a day's extra views are hidden.
        assertEquals(cardTemperature, value(R.id.temperatureHighDetailItem))
        // For an hour only the high item carries the temperature; the low item and the sunrise
        // item and its header are hidden.
        assertTrue(!shown(R.id.temperatureLowDetailItem) && !shown(R.id.sunriseDetailItem) && !shown(R.id.sunriseHeaderTextView))
        assertTrue(itemsLocked())
        upgradeOpensPaywallFrom(IapFragmentSource.Hour)
    }

    @Test
    fun purchasedNightDayUnlockedInNightColoursWithPrecipitationOnlyWhenThereIsSome() {
        // Stored as bought before launch, so the detail opens with values shown and no upgrade
        // views.
        runBlocking { UserPrefsRepository(app).updateIapPurchased(true) }
        // Night in Paris, in a week with wet and dry days.
        TestApp.backend.clock = Clock.fixed(Instant.parse("2026-07-15T22:30:00Z"), ZoneOffset.UTC)
        startOnWeather()
        // Waits until the weather screen shows Paris before fetching the expected forecast.
        TestApp.waitUntil { texts().contains(paris.name) }
        val daily = cachedUpdate().daily
        // indexOfFirst gives -1 when no day matches; the test needs the fixed week to hold at
        // least one day for which Precipitation.fromType gives a value and one for which it gives
        // null.
        val wet = daily.indexOfFirst { Precipitation.fromType(it.precipitationType, it.precipitationProbability) != null }
        val dry = daily.indexOfFirst { Precipitation.fromType(it.precipitationType, it.precipitationProbability) == null }

        tapForecast(R.id.dailyWeather, wet)
        // The detail fragment is the nav host's primary navigation fragment; its root view carries
        // the background colour.
        val detail = TestApp.navHost(activity).childFragmentManager.primaryNavigationFragment!!.requireView()
        // The cast requires a plain colour background; any other drawable fails with
        // ClassCastException.
        assertEquals(activity.getColor(R.color.color_details_background_night), (detail.background as ColorDrawable).color)
        assertEquals(Formatter.percent.format(daily[wet].precipitationProbability), value(R.id.precipitationDetailItem))
        assertTrue(shown(R.id.precipitationDetailItem) && !shown(R.id.upgradeButton) && !shown(R.id.upgradeTextView))
        // isShown also requires every ancestor to be visible, so this proves all six values are
        // really on screen, not just marked VISIBLE.
        assertTrue((0 until 6).all { detailItems().getChildAt(it).findViewById<View>(R.id.valueTextView).isShown })

        // The up arrow returns to the weather screen.
        val toolbar = activity.findViewById<Toolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).first { it is ImageButton }.performClick()
        TestApp.waitUntil { nav.currentDestination?.id == R.id.weatherFragment }
        // tapForecast needs the weather screen's cards, hence the wait for the weather destination
        // first.
        tapForecast(R.id.dailyWeather, dry)
        // INVISIBLE rather than GONE: on a dry day the item keeps its place in the layout but
        // shows nothing.
        assertEquals(View.INVISIBLE, activity.findViewById<View>(R.id.precipitationDetailItem).visibility)
    }

    @Test
    fun failedLoadShowsGenericError() {
        // Out of range: the stand-in answers 400, so neither the weather screen nor the detail has data.
        startOnWeather(Location("Nowhere", 100.0, 0.0))
        TestApp.waitUntil { texts().isNotEmpty() }
        // Navigates with no arguments, since after the failed load there is no forecast card to
        // tap.
        nav.navigate(R.id.detailFragment)
        // The hidden progress bar marks the load as finished, so the error text is not looked for
        // too early.
        TestApp.waitUntil { nav.currentDestination?.id == R.id.detailFragment && !shown(R.id.progressBar) }
        assertTrue(texts().contains(activity.getString(R.string.error_text_generic)))
        // No upgrade is offered when the detail has no data.
        assertTrue(!shown(R.id.upgradeButton))
    }
}
