/*
 * Drives the weather screen through MainActivity against the test backend. It covers what the
 * screen shows, reloads through the cache, error messages, likes, sharing, text-to-speech and demo
 * mode. launch sets up a returning user for the given place, or none when it is null, and rewrites
 * the saved prefs through the given function. It returns the activity controller so tests can
 * pause and resume. Several tests change TestApp.backend's clock or its weather request limit, and
 * resetBackend restores both after each test. loaded waits until the temperature text ends in a
 * degree sign, which marks weather shown.
 */
package com.renredex.funnyweather.weather

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat.getColor
import androidx.core.content.FileProvider
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.*
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.phrase.PhraseService
import com.renredex.funnyweather.preferences.UserPrefs
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureUnit
import com.renredex.funnyweather.util.Formatter
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock
import org.robolectric.shadows.ShadowTextToSpeech
import java.io.File
import java.time.*
import java.util.Date

/** The weather screen opened from MainActivity against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class WeatherScreenTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val paris = Location("Paris", 48.85, 2.35)
    /**
     * A getter, so the string is resolved each time it is read.
     */
    private val rateLimit get() = app.getString(R.string.error_text_rate_limit)

    @After
    fun resetBackend() {
        TestApp.backend.clock = Clock.systemUTC()
        TestApp.backend.weatherRequestsPerMinute = 60
    }

    /**
     * listOfNotNull turns a null place into no locations at all.
     */
    private fun launch(place: Location? = paris, prefs: (UserPrefs) -> UserPrefs = { it }) = run {
        returningUser(*listOfNotNull(place).toTypedArray())
        // prefs receives the stored prefs and returns the ones to save. The default returns them
        // unchanged.
        runBlocking { UserPrefsRepository(app).run { set(prefs(get())) } }
        TestApp.open(MainActivity::class.java)
    }

    private fun MainActivity.texts() = TestApp.shownTexts(window.decorView)
    /**
     * A missing view gives "null", because toString is called on a null text.
     */
    private fun MainActivity.text(id: Int) = findViewById<TextView>(id)?.text.toString()
    private fun MainActivity.loaded() = apply { TestApp.waitUntil { text(R.id.temperatureTextView).endsWith("°") } }
    /**
     * Gives the resource id the ImageView's drawable was created from.
     */
    private fun MainActivity.resId(id: Int) = shadowOf(findViewById<ImageView>(id).drawable).createdFromResId

    @Test
    fun showsTheStandInWeatherForTheSelectedPlace() {
        // A fixed clock lets the test's own fetch below match the update the screen fetched.
        TestApp.backend.clock = Clock.fixed(Instant.parse("2026-06-15T20:30:00Z"), ZoneOffset.UTC)
        val activity = launch().get().loaded()
        val update = runBlocking {
            // Fetched directly, with the default cold and hot thresholds, to compare with what the
            // screen shows.
            GlobalContext.get().get<WeatherService>().getCompleteWeatherUpdate(
                paris.lat, paris.lon, true, UserPrefsRepository.DEFAULT_COLD_THRESHOLD, UserPrefsRepository.DEFAULT_HOT_THRESHOLD
            )
        }
        val now = update.current
        // Date, city, temperature, phrase and like count are compared as one list, so a failure
        // shows every field.
        assertEquals(
            listOf(Formatter.monthDay.format(Date()), "Paris", Formatter.temperature.format(now.temperature),
                now.phraseRef!!.text, "${now.phraseRef!!.likes}"),
            listOf(R.id.dateTextView, R.id.cityTextView, R.id.temperatureTextView, R.id.phraseTextView, R.id.likeButton)
                .map { activity.text(it) }
        )
        // The status bar colour follows the condition and whether the update's timestamp falls
        // between sunrise and sunset.
        val daytime = isDaytime(update.timestamp, update.sunrise, update.sunset)
        val color = WeatherCondition.toColor(WeatherCondition.fromId(now.id)!!, daytime)
        assertEquals(getColor(app, color), activity.window.statusBarColor)

        val list = activity.findViewById<RecyclerView>(R.id.weatherRecyclerView)
        // The item at position 1 must be scrolled in and bound before its texts can be read.
        list.scrollToPosition(1)
        TestApp.waitUntil { list.findViewHolderForAdapterPosition(1) != null }
        val details = TestApp.shownTexts(list.findViewHolderForAdapterPosition(1)!!.itemView)
        // The full list of card texts is the assertion message.
        assertTrue(details.toString(), details.containsAll(listOf(now.summary!!.message,
            Formatter.percent.format(now.humidity), Formatter.temperature.format(update.daily[1].temperatureHigh))))

        // A state without a summary hides its card, and the next one with a summary shows it again.
        val adapter = list.adapter as WeatherAdapter
        // The adapter's current state is read from its private field to build the two states
        // below.
        val shown = WeatherAdapter::class.java.getDeclaredField("viewState").apply { isAccessible = true }
            .get(adapter) as WeatherViewState.Success
        // The summary-less copy is set first and the original second, so the card is seen hiding
        // and then showing again.
        assertEquals(listOf(false, true), listOf(shown.copy(summary = null), shown).map {
            adapter.setViewState(it)
            TestApp.waitUntil { true }
            list.findViewHolderForAdapterPosition(1)!!.itemView.findViewById<View>(R.id.summaryView).isShown
        })
    }

    @Test
    fun reloadsUseTheCacheAndPullToRefreshFetchesAgain() {
        val controller = launch()
        val activity = controller.get().loaded()
        // Every weather request from now on is refused with HTTP 429.
        TestApp.backend.weatherRequestsPerMinute = 0
        // Pausing and resuming reloads the weather. With every request refused, the absence of the
        // rate-limit message shows the reload was served from the cache.
        controller.pause().resume()
        TestApp.waitUntil { true }
        assertFalse(activity.texts().contains(rateLimit))
        // Pulling down calls the refresh listener.
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.swipeToRefresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
            .get(swipe) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // The pull bypasses the cache, so the refused request now shows the rate-limit message.
        TestApp.waitUntil { activity.texts().contains(rateLimit) }
        // The refresh indicator must stop even when the refresh fails.
        assertFalse(swipe.isRefreshing)
    }

    @Test
    fun anyOtherFailureShowsTheGenericMessage() {
        // Latitude 95 lies outside the -90..90 range. The test expects this fetch to fail in a way
        // other than rate limiting and the generic message to show.
        val activity = launch(Location("Nowhere", 95.0, 0.0)).get()
        TestApp.waitUntil { activity.texts().contains(activity.getString(R.string.error_text_generic)) }
    }

    @Test
    fun noSelectedPlaceOpensTheLocationManager() {
        // With no saved place, the screen moves to the location manager.
        val activity = launch(place = null).get()
        val nav = TestApp.navHost(activity).navController
        TestApp.waitUntil { nav.currentDestination?.id == R.id.locationManagerFragment }
    }

    @Test
    fun likeAndUnlikeChangeCountHeartAndBackendAndSurviveCachedReload() {
        val controller = launch()
        val activity = controller.get().loaded()
        val phrase = activity.text(R.id.phraseTextView)
        val likes = activity.text(R.id.likeButton).toInt()
        // A lambda, so the button is looked up fresh after each reload.
        val like = { activity.findViewById<Button>(R.id.likeButton) }
        // Pairs the count text with the resource of the button's start drawable, the filled or
        // outline heart.
        fun shows() = like().text.toString() to shadowOf(like().compoundDrawables[0]).createdFromResId
        // Asks the backend's liked list whether the shown phrase is in it.
        fun liked() = runBlocking { GlobalContext.get().get<PhraseService>().getLikedPhrases().any { it.text == phrase } }

        like().performClick()
        TestApp.waitUntil { like().text == "${likes + 1}" }
        assertTrue(liked())
        // The reload after resume is served from the cache, which must still carry the like.
        controller.pause().resume()
        TestApp.waitUntil { true }
        assertEquals("${likes + 1}" to R.drawable.ic_heart_filled, shows())

        // Advancing the clock by a second lets the throttled like button take the second tap.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
        like().performClick()
        TestApp.waitUntil { like().text == "$likes" }
        assertEquals("$likes" to R.drawable.ic_heart_outline, shows())
        assertFalse(liked())
    }

    @Test
    fun shareSendsTheScreenAsJpegThroughTheFileProvider() {
        val activity = launch().get().loaded()
        activity.findViewById<Button>(R.id.shareButton).performClick()
        // The chooser starts only after the screen has been written out, so the test waits for a
        // started intent.
        TestApp.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser carries the inner share intent in EXTRA_INTENT.
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals("image/jpeg", send.type)
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // The file is found in the cache directory by the URI's last path segment, and mapping it
        // back through the FileProvider authority must give the same URI.
        val file = File(app.cacheDir, uri.lastPathSegment!!)
        assertEquals(uri, FileProvider.getUriForFile(app, "com.renredex.funnyweather.fileprovider", file))
        assertEquals(listOf(0xFF, 0xD8), file.readBytes().take(2).map { it.toInt() and 0xFF })
    }

    @Test
    fun textToSpeechSpeaksTemperatureConditionAndPhrase() {
        val activity = launch { it.copy(textToSpeechEnabled = true) }.get().loaded()
        val engine = ShadowTextToSpeech.getLastTextToSpeechInstance()
        val spoken = shadowOf(engine).spokenTextList
        // Three utterances are expected: the temperature as shown, a condition string, then the
        // shown phrase.
        assertEquals(listOf(activity.text(R.id.temperatureTextView), spoken[1], activity.text(R.id.phraseTextView)), spoken)
        // The middle utterance must be some condition's textToSpeech string.
        assertTrue(WeatherCondition.values().any { it.textToSpeech == spoken[1] })

        // Back from another screen the weather screen has a new view and a new engine; each engine
        // it leaves is shut down, the last one when the screen closes.
        activity.findViewById<View>(R.id.locationManagerButton).performClick()
        TestApp.waitUntil { TestApp.navHost(activity).navController.currentDestination?.id == R.id.locationManagerFragment }
        // Going back returns to the weather screen, which is expected to build a new engine.
        activity.onBackPressedDispatcher.onBackPressed()
        activity.loaded()
        val next = ShadowTextToSpeech.getLastTextToSpeechInstance()
        assertNotSame(engine, next)
        assertTrue(shadowOf(engine).isShutdown)
        // Closing the activity must shut down the engine still in use.
        TestApp.closeOpened()
        assertTrue(shadowOf(next).isShutdown)
    }

    @Test
    fun demoModeShowsTheBundledWeatherWithoutTheBackend() {
        // With every request refused, any backend call would show the rate-limit text.
        TestApp.backend.weatherRequestsPerMinute = 0
        val activity = launch { it.copy(demoMode = true, temperatureUnit = TemperatureUnit.CELSIUS) }.get().loaded()
        // With demo mode on and the unit set to Celsius, the bundled update shows these values.
        assertEquals(listOf("Paris", "26°", "The sun is out and so are your excuses.", "42"),
            listOf(R.id.cityTextView, R.id.temperatureTextView, R.id.phraseTextView, R.id.likeButton).map { activity.text(it) })
        // No rate-limit message, so no backend call; no upgrade button in demo mode.
        assertEquals(listOf("26°"), activity.texts().filter { it == rateLimit || it == "26°" || it == "Upgrade" })
        // The clear-day condition gives the clear-day icon and background, and the status bar
        // takes the clear_day colour.
        assertEquals(R.drawable.ic_clear_day to R.drawable.bg_clear_day,
            activity.resId(R.id.iconImageView) to activity.resId(R.id.backgroundImageView))
        assertEquals(getColor(app, R.color.clear_day), activity.window.statusBarColor)
    }
}
