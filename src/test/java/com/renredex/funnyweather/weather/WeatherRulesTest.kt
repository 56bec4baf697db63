/*
 * Tests the rules under the weather screen without its UI: temperature unit conversion, the
 * colour, background and icon chosen per WeatherCondition and daylight, and WeatherRepository's
 * cache. The bundled demo update is read once per test instance. It is the input to conversion and
 * also the answer to every faked service call. The cache test builds the repository on reflection
 * proxies that count calls, then ages a cache entry through its private field.
 */
package com.renredex.funnyweather.weather

import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.R
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.model.CompleteWeatherUpdate
import com.renredex.funnyweather.model.WeatherCondition.*
import com.renredex.funnyweather.model.WeatherCondition.Companion.fromId
import com.renredex.funnyweather.model.WeatherCondition.Companion.toBackground
import com.renredex.funnyweather.model.WeatherCondition.Companion.toColor
import com.renredex.funnyweather.model.WeatherCondition.Companion.toResourceId
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureConverter.convertUpdateToTemperatureUnits
import com.renredex.funnyweather.temperature.TemperatureUnit
import com.renredex.funnyweather.widget.WidgetWeatherService
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.lang.reflect.Proxy

/** Rules under the weather screen: unit conversion, colour/background/icon choice, the 5-minute cache. */
@RunWith(RobolectricTestRunner::class)
class WeatherRulesTest : AppTest() {
    /**
     * The demo temperatures are treated as Fahrenheit by the conversion test below.
     */
    private val demo = runBlocking { DemoWeatherRepository(ApplicationProvider.getApplicationContext()).getWeather() }

    @Test
    fun celsiusConvertsEveryTemperatureAndFahrenheitKeepsThem() {
        // Humidity comes last because it must pass through conversion unchanged.
        fun temps(update: CompleteWeatherUpdate) = update.run {
            listOf(current.temperature, current.feelsLikeTemp, daily[0].temperatureLow, daily[0].temperatureHigh,
                hourly[0].temperature, current.humidity)
        }
        val fahrenheit = temps(demo)
        // Each temperature converts by (F - 32) * 5 / 9, so 86 becomes 30. Humidity is appended as
        // it was.
        assertEquals(fahrenheit.dropLast(1).map { (it - 32) * 5 / 9 } + fahrenheit.last(),
            temps(convertUpdateToTemperatureUnits(demo, TemperatureUnit.CELSIUS)))
        // Converting to Fahrenheit returns the very same object, not a copy.
        assertSame(demo, convertUpdateToTemperatureUnits(demo, TemperatureUnit.FAHRENHEIT))
    }

    @Test
    fun colourBackgroundAndIconFollowConditionAndDaylight() {
        // RAIN maps to night when it is not daytime and to rainy_day when it is.
        assertEquals(listOf(R.color.night, R.color.rainy_day, R.color.cloudy_day),
            listOf(toColor(RAIN, false), toColor(RAIN, true), toColor(PARTLY_CLOUDY_DAY, true)))
        // SLEET at night takes the snowy-night background, and WIND at night takes the clear-night
        // one.
        assertEquals(listOf(R.drawable.bg_snowy_night, R.drawable.bg_foggy_day, R.drawable.bg_clear_night),
            listOf(toBackground(SLEET, false), toBackground(FOG, true), toBackground(WIND, false)))
        assertEquals(R.drawable.ic_clear_day, toResourceId(HOT))
        // fromId accepts the hyphenated lowercase id and returns null for other spellings.
        assertEquals(R.drawable.ic_partly_cloudy_night, toResourceId(fromId("partly-cloudy-night")!!))
        assertNull(fromId("Rain"))
        // Day runs from sunrise up to, not including, sunset.
        assertEquals(listOf(false, true, false), listOf(99L, 100L, 200L).map { isDaytime(it, 100, 200) })
    }

    @Test
    fun cacheKeepsAnUpdateFiveMinutesUnlessRefreshedAndKeepsLikes() = runBlocking {
        var calls = 0
        // Every method call on a proxy, whatever the method, bumps the counter and returns the
        // demo update.
        fun <T> fake(type: Class<T>) = type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, _, _ ->
            calls++
            demo
        })
        // Both fakes share one counter, so calls counts fetches through either service.
        val repository = WeatherRepository(fake(WeatherService::class.java), fake(WidgetWeatherService::class.java),
            UserPrefsRepository(ApplicationProvider.getApplicationContext()))
        val place = Location("Paris", 48.85, 2.35)

        // The first call fetches, the second is served from the cache, and refresh = true fetches
        // again, giving two calls.
        repository.getWeather(place)
        repository.getWeather(place)
        repository.getWeather(place, refresh = true)
        // updateLiked changes the cached update, so the next read shows the like and count 43
        // without another fetch.
        repository.updateLiked(place, true, 43)
        assertEquals(true to 43, repository.getWeather(place).current.phraseRef!!.run { likedByUser to likes })
        assertEquals(2, calls)

        // The entry turns five minutes old.
        @Suppress("UNCHECKED_CAST")
        val cache = WeatherRepository::class.java.getDeclaredField("cache").apply { isAccessible = true }
            .get(repository) as HashMap<Location, Pair<Long, CompleteWeatherUpdate>>
        // Moving the stored time back by CACHE_TTL_MILLIS makes the entry exactly the TTL old,
        // which inCache already treats as expired.
        cache[place] = cache[place]!!.let { (time, update) -> time - WeatherRepository.CACHE_TTL_MILLIS to update }
        assertFalse(repository.inCache(place))
        // The expired entry forces one more fetch, bringing calls to 3.
        repository.getWeather(place)
        assertEquals(3, calls)
    }
}
