/*
 * Caches each location's complete weather update for a fixed time and fetches widget updates
 * without caching. getWeather fetches when asked to refresh or when inCache finds no fresh entry,
 * stores the result with its fetch time, then reads it back from the map. Every access to the map
 * happens under cacheMutex, while network calls run outside it. updateLiked patches a cached entry
 * so a like change shows without a new fetch.
 */
package com.renredex.funnyweather.weather

import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.model.CompleteWeatherUpdate
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.widget.GetWidgetWeatherUpdateRequest
import com.renredex.funnyweather.widget.WidgetWeatherService
import com.renredex.funnyweather.widget.WidgetWeatherUpdate
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import java.util.Date

class WeatherRepository(
    private val weatherService: WeatherService,
    private val widgetWeatherService: WidgetWeatherService,

    private val userPrefsRepository: UserPrefsRepository
) {
    /**
     * Each entry pairs the fetch time in epoch milliseconds with the update; entries are replaced
     * here but never removed.
     */
    private val cache = hashMapOf<Location, Pair<Long, CompleteWeatherUpdate>>()
    private val cacheMutex = Mutex()

    suspend fun getWeather(location: Location, refresh: Boolean = false): CompleteWeatherUpdate {
        if (refresh || !inCache(location)) {
            val userPrefs = userPrefsRepository.get()

            // The lock is not held during the fetch, so two concurrent calls for one location may
            // both fetch, and the one that writes last wins; profane is the inverse of the
            // profanity filter setting.
            val weatherUpdate = weatherService.getCompleteWeatherUpdate(
                lat = location.lat,
                lon = location.lon,
                profane = userPrefs.filterProfanity.not(),
                coldTemperatureThreshold = userPrefs.coldTemperatureThreshold,
                hotTemperatureThreshold = userPrefs.hotTemperatureThreshold
            )
            cacheMutex.withLock {
                cache[location] = Pair(
                    Date().getTime(),
                    weatherUpdate
                )
            }
        }

        return cacheMutex.withLock {
            // Cache should contain the location at this point
            cache[location]!!.second
        }
    }

    /**
     * All locations go in one request, and the response's updates list is returned as is.
     */
    suspend fun getWeatherForWidgets(locations: List<Location>): List<WidgetWeatherUpdate> {
        val userPrefs = userPrefsRepository.get()
        val widgetRequest = GetWidgetWeatherUpdateRequest(locations)
        return widgetWeatherService.getWidgetWeatherUpdates(
            updateRequest = widgetRequest,
            profane = userPrefs.filterProfanity.not(),
            coldTemperatureThreshold = userPrefs.coldTemperatureThreshold,
            hotTemperatureThreshold = userPrefs.hotTemperatureThreshold
        ).updates
    }

    suspend fun inCache(location: Location): Boolean =
        cacheMutex.withLock {
            // An entry counts only while it is fresh; a stale entry stays in the map until
            // getWeather overwrites it.
            cache.containsKey(
                location
            ) && cache[location]!!.first.isExpired().not()
        }

    suspend fun updateLiked(location: Location, liked: Boolean, likedCount: Int) =
        cacheMutex.withLock {
            // With no entry for the location nothing changes.
            cache[location]?.let {
                // The original timestamp is kept, so a patch does not extend the entry's lifetime;
                // when phraseRef is null the update is stored unchanged.
                cache[location] = it.first to it.second.run {
                    copy(current = current.run {
                        copy(phraseRef = phraseRef?.copy(likedByUser = liked, likes = likedCount))
                    })
                }
            }
        }

    /**
     * For a fetch at 1,000,000 ms the entry is expired from 1,300,000 ms on, because the
     * difference then equals CACHE_TTL_MILLIS and the test is >=.
     */
    private fun Long.isExpired(): Boolean =
        Date().getTime() - this >= CACHE_TTL_MILLIS

    companion object {
        const val CACHE_TTL_MILLIS = 5 * 60 * 1000 // 5 minutes in milliseconds
    }
}
