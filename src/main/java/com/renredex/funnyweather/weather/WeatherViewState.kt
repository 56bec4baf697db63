/*
 * Describes each state a weather screen can be in as one value: a loading state, an error, a share
 * request carrying a Uri, or a successful result bundling every text, list, flag and resource id
 * the screen shows.
 */
package com.renredex.funnyweather.weather

import android.net.Uri
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.renredex.funnyweather.model.DailyWeatherUpdate
import com.renredex.funnyweather.model.HourlyWeatherUpdate
import com.renredex.funnyweather.model.Phrase
import com.renredex.funnyweather.model.WeatherCondition

/**
 * Because the class is sealed, a when expression used as a value over these states needs no else
 * branch, and adding a subclass makes each such when fail to compile until it handles the new
 * state.
 */
sealed class WeatherViewState {
    /**
     * Declared as an object because loading carries no data, so a single shared instance serves
     * every use.
     */
    object Loading : WeatherViewState()
    /**
     * Holds a string resource id rather than text, so the message is resolved wherever it is
     * displayed. Data class equality makes two errors with the same id equal.
     */
    data class Error(@StringRes val message: Int) : WeatherViewState()
    /**
     * Carries only the Uri of the content to share, with no other screen data.
     */
    data class Share(val uri: Uri) : WeatherViewState()
    /**
     * statusBarColor is a color resource id; background and icon are drawable resource ids.
     * phrase and summary may be null.
     */
    data class Success(
        val date: String,
        val city: String,
        val temperature: String,
        val phrase: Phrase?,
        val phraseLiked: Boolean,
        val condition: WeatherCondition,
        val hourly: List<HourlyWeatherUpdate>,
        val daily: List<DailyWeatherUpdate>,
        val uvIndex: String,
        val windSpeed: String,
        val feelsLikeTemp: String,
        val humidity: String,
        val cloudCover: String,
        val detailsNightMode: Boolean,
        @ColorRes val statusBarColor: Int,
        @DrawableRes val background: Int,
        @DrawableRes val icon: Int,
        val showRatingPromptIfEligible: Boolean,
        val showInterstitial: Boolean,
        val showBanner: Boolean,
        val showUpgradeButton: Boolean,
        val summary: SummaryViewState?,
        val ttsEnabled: Boolean,
        val ttsCondition: String,
    ) : WeatherViewState()
}
