/*
 * Loads weather for the user's selected location and turns it into a single Success screen state
 * of formatted strings, colours, icons and ad flags, published through viewState. One-off events
 * such as navigation and sharing go through viewEffect, and the view resets them with
 * clearViewEffect once handled. Sharing renders a view into a JPEG in the cache directory and
 * hands out a FileProvider URI. Liking a phrase calls the phrase service first, then patches the
 * current Success state and stores the new count with the weather repository.
 */
package com.renredex.funnyweather.weather

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.core.content.FileProvider
import androidx.core.graphics.createBitmap
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renredex.funnyweather.R
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.model.CompleteWeatherUpdate
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.model.WeatherCondition.Companion.toBackground
import com.renredex.funnyweather.model.WeatherCondition.Companion.toColor
import com.renredex.funnyweather.model.WeatherCondition.Companion.toResourceId
import com.renredex.funnyweather.phrase.PhraseService
import com.renredex.funnyweather.preferences.UserPrefs
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureConverter
import com.renredex.funnyweather.util.Formatter
import com.renredex.funnyweather.weather.WeatherViewState.Success
import java.io.File
import java.io.FileOutputStream
import java.util.Date
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import retrofit2.HttpException

class WeatherViewModel(
    private val userPrefsRepository: UserPrefsRepository,
    private val weatherRepository: WeatherRepository,
    private val demoWeatherRepository: DemoWeatherRepository,
    private val locationRepository: LocationRepository,
    private val phraseService: PhraseService
) : ViewModel() {

    /**
     * Assigned only through value inside viewModelScope, whose coroutines run on the main thread,
     * so observers see each state in order.
     */
    val viewState = MutableLiveData<WeatherViewState>()
    /**
     * LiveData redelivers its last value to new observers, so a handled effect must be replaced
     * with None or it would fire again.
     */
    val viewEffect = MutableLiveData<WeatherViewEffect>()

    fun loadWeather(forceRefresh: Boolean = false) {
        viewModelScope.launch {

            val location = locationRepository.getSelectedLocation()
            // Without a location nothing can be fetched, so the screen is sent to location
            // management and viewState is left unchanged.
            if (location == null) {
                viewEffect.value = WeatherViewEffect.NavigateToLocationManager
                return@launch
            }

            val inCache = weatherRepository.inCache(location)
            // Loading appears only when a fetch is forced or the location is not cached, so cached
            // weather replaces the current screen without a loading flash.
            if (forceRefresh || !inCache) {
                viewState.value = WeatherViewState.Loading
            }

            val userPrefs = userPrefsRepository.get()

            try {
                // Demo mode ignores both the location and forceRefresh; the location is still
                // needed below for the city name.
                val update = if (userPrefs.demoMode) demoWeatherRepository.getWeather() else weatherRepository.getWeather(
                    location,
                    forceRefresh
                )

                updateView(userPrefs, location, update)
            } catch (e: Exception) {
                // An HTTP 429 response maps to the rate-limit message, and every other exception,
                // network or parsing, maps to the generic one.
                viewState.value = WeatherViewState.Error(
                    if (e is HttpException && e.code() == 429) R.string.error_text_rate_limit else R.string.error_text_generic
                )
            }
        }
    }

    private fun updateView(userPrefs: UserPrefs, location: Location, update: CompleteWeatherUpdate) {
        // Units are converted before any formatting, so every temperature string below is already
        // in the user's chosen unit.
        val convertedUpdate = TemperatureConverter.convertUpdateToTemperatureUnits(
            update, userPrefs.temperatureUnit
        )

        // An unrecognised condition id falls back to CLEAR_DAY, so the colour, background and icon
        // lookups always get a value.
        val weatherCondition = WeatherCondition.fromId(convertedUpdate.current.id) ?: WeatherCondition.CLEAR_DAY

        viewState.value = Success(
            date = Formatter.monthDay.format(Date()),
            city = location.name,
            temperature = Formatter.temperature.format(convertedUpdate.current.temperature),
            phrase = convertedUpdate.current.phraseRef,
            phraseLiked = convertedUpdate.current.phraseRef?.likedByUser == true,
            condition = weatherCondition,
            hourly = convertedUpdate.hourly,
            daily = convertedUpdate.daily,
            uvIndex = convertedUpdate.current.uvIndex.toString(),
            windSpeed = Formatter.singleDecimal.format(convertedUpdate.current.windSpeed),
            feelsLikeTemp = Formatter.temperature.format(convertedUpdate.current.feelsLikeTemp),
            humidity = Formatter.percent.format(convertedUpdate.current.humidity),
            cloudCover = Formatter.percent.format(convertedUpdate.current.cloudCover),
            detailsNightMode = !isDaytime(
                convertedUpdate.timestamp,
                convertedUpdate.sunrise, convertedUpdate.sunset
            ),
            statusBarColor = toColor(weatherCondition,
                isDaytime(
                    convertedUpdate.timestamp,
                    convertedUpdate.sunrise, convertedUpdate.sunset
                )
            ),
            background = toBackground(weatherCondition,
                isDaytime(
                    convertedUpdate.timestamp,
                    convertedUpdate.sunrise, convertedUpdate.sunset
                )
            ),
            icon = toResourceId(weatherCondition),
            showRatingPromptIfEligible = true,
            showInterstitial = !userPrefs.iapPurchased,
            showBanner = !userPrefs.iapPurchased,
            showUpgradeButton = !userPrefs.iapPurchased && !userPrefs.demoMode,
            summary = convertedUpdate.current.summary?.let {
                SummaryViewState(
                    message = it.message,
                    icon = toResourceId(WeatherCondition.fromId(it.id)!!)
                )
            },
            ttsCondition = weatherCondition.textToSpeech,
            ttsEnabled = userPrefs.textToSpeechEnabled
        )
    }

    fun share(context: Context, view: View) {

        // The view is drawn into the bitmap synchronously on the calling thread, before the
        // coroutine starts; only compression and file work move to the IO dispatcher.
        val bitmap = createBitmap(view.width, view.height)
        val canvas = Canvas(bitmap)
        view.draw(canvas)

        viewModelScope.launch {


            val uri = withContext(Dispatchers.IO) {
                // createTempFile adds a unique suffix, so repeated shares do not overwrite one
                // another; quality 100 keeps the JPEG at maximum quality.
                val file = File.createTempFile("share", ".jpeg", context.cacheDir)
                FileOutputStream(file).use { fOut ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut)
                }

                // The authority must match a FileProvider the app registers, and the cache
                // directory must be one of its shared paths, or getUriForFile throws.
                FileProvider.getUriForFile(
                    context,
                    "com.renredex.funnyweather.fileprovider",
                    file
                )
            }

            // LiveData.value may only be set on the main thread, so the result is posted after
            // switching back from IO.
            withContext(Dispatchers.Main) {
                viewEffect.value = WeatherViewEffect.Share(uri)
            }
        }

    }

    fun clearViewEffect() {
        // The check avoids notifying observers again when the effect is already None.
        if (viewEffect.value != WeatherViewEffect.None) {
            viewEffect.value = WeatherViewEffect.None
        }
    }

    fun toggleLikePhrase(like: Boolean, phraseId: String) {
        viewModelScope.launch {
            try {
                if (like) {
                    // The server call comes first, so the count shown on screen changes only after
                    // the service call returns without throwing.
                    phraseService.like(phraseId)
                } else {
                    phraseService.unlike(phraseId)
                }

                // If the screen is not currently Success, the thrown exception falls into the
                // catch below and becomes a generic error.
                val previousState = viewState.value as? Success
                    ?: throw Exception("Last state wasn't success")

                val likesModifier = if (like) 1 else -1
                // For example, a phrase with 4 likes becomes 5 on like and 3 on unlike; with no
                // phrase the count starts from 0, but the copy below leaves a null phrase as null.
                val likes = (previousState.phrase?.likes ?: 0) + likesModifier

                viewState.value = previousState.copy(
                    phrase = previousState.phrase?.copy(likes = likes),
                    phraseLiked = like
                )

                // Without a selected location the new count is not persisted, even though the
                // screen already shows it.
                val location = locationRepository.getSelectedLocation() ?: return@launch

                weatherRepository.updateLiked(
                    location,
                    like, likes
                )

            } catch (e: Exception) {
                // Any failure, including a failed like or unlike call, is logged and replaces the
                // whole screen with the generic error.
                Analytics.log("WeatherViewModel", "Error liking phrase", e)
                viewState.value = WeatherViewState.Error(R.string.error_text_generic)
            }
        }
    }
}

/**
 * Timestamps are epoch seconds; the day runs from sunrise up to, not including, sunset.
 */
fun isDaytime(timestamp: Long, sunrise: Long, sunset: Long): Boolean =
    timestamp in sunrise until sunset
