/*
 * getUpdate gets the shown update through shownUpdate and turns one day or hour of it into a view
 * state whose strings are already formatted, which the view reads from viewState. Day and hour
 * share the six detail items and the icon and night-mode helpers, so both screens format the same
 * fields alike. Each call first posts Loading, then a Day, Hour or Error state.
 */
package com.renredex.funnyweather.weather.detail

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renredex.funnyweather.R
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.model.CompleteWeatherUpdate
import com.renredex.funnyweather.model.Precipitation
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.preferences.UserPrefs
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureConverter
import com.renredex.funnyweather.util.Formatter
import com.renredex.funnyweather.weather.DemoWeatherRepository
import com.renredex.funnyweather.weather.WeatherRepository
import com.renredex.funnyweather.weather.isDaytime
import java.text.Format
import java.util.Date
import kotlinx.coroutines.launch

/**
 * Builds the detail screen for one day or hour of the update the weather screen shows (cached, or
 * the demo weather in demo mode), in the user's temperature unit. Night mode follows the weather
 * screen's details card.
 */
class DetailViewModel(
    private val userPrefsRepository: UserPrefsRepository,
    private val weatherRepository: WeatherRepository,
    private val demoWeatherRepository: DemoWeatherRepository,
    private val locationRepository: LocationRepository
) : ViewModel() {

    val viewState = MutableLiveData<DayWeatherViewState>()

    /**
     * index is not checked. An index outside daily or hourly throws inside the try and ends as
     * Error, as does a missing selected location.
     */
    fun getUpdate(period: DetailPeriod, index: Int) {
        // This is set before the coroutine starts, so the view leaves any earlier state at once.
        viewState.value = DayWeatherViewState.Loading
        viewModelScope.launch {
            try {
                val userPrefs = userPrefsRepository.get()
                val update = shownUpdate(userPrefs, weatherRepository, demoWeatherRepository, locationRepository)
                viewState.value = when (period) {
                    DetailPeriod.Day -> buildDay(update, index, userPrefs.iapPurchased)
                    DetailPeriod.Hour -> buildHour(update, index, userPrefs.iapPurchased)
                }
            } catch (e: Exception) {
                // Any failure is logged and then replaces Loading with Error.
                Analytics.log("DetailViewModel", "Error loading detail", e)
                viewState.value = DayWeatherViewState.Error
            }
        }
    }

    private fun buildDay(
        update: CompleteWeatherUpdate,
        index: Int,
        iapPurchased: Boolean
    ): DayWeatherViewState.Day {
        val day = update.daily[index]
        return DayWeatherViewState.Day(
            temperatureHigh = Formatter.temperature.format(day.temperatureHigh),
            temperatureLow = Formatter.temperature.format(day.temperatureLow),
            sunrise = formatTime(day.sunrise),
            sunset = formatTime(day.sunset),
            title = Formatter.dateFormat.format(Date(day.timestamp * 1000)),
            icon = iconOf(day.id),
            description = day.description,
            nightMode = isNightMode(update),
            iapPurchased = iapPurchased,
            precipitation = Precipitation.fromType(day.precipitationType, day.precipitationProbability),
            detailItems = detailItems(
                day.cloudCover, day.windSpeed, day.humidity, day.pressure, day.visibility, day.uvIndex
            )
        )
    }

    private fun buildHour(
        update: CompleteWeatherUpdate,
        index: Int,
        iapPurchased: Boolean
    ): DayWeatherViewState.Hour {
        val hour = update.hourly[index]
        // Timestamps are epoch seconds and Date takes milliseconds, hence * 1000: 1700000000
        // becomes 1700000000000. The same Date feeds both the day and the hour formatters.
        val date = Date(hour.timestamp * 1000)
        return DayWeatherViewState.Hour(
            temperature = Formatter.temperature.format(hour.temperature),
            title = "${Formatter.day.format(date)} ${Formatter.hour.format(date)}",
            icon = iconOf(hour.id),
            description = hour.description,
            nightMode = isNightMode(update),
            iapPurchased = iapPurchased,
            precipitation = Precipitation.fromType(hour.precipitationType, hour.precipitationProbability),
            detailItems = detailItems(
                hour.cloudCover, hour.windSpeed, hour.humidity, hour.pressure, hour.visibility, hour.uvIndex
            )
        )
    }

    /**
     * The items come out in this list's order. A null value becomes FIELD_EMPTY instead of
     * dropping its item, so every state carries all six.
     */
    private fun detailItems(
        cloudCover: Double?,
        windSpeed: Double?,
        humidity: Double?,
        pressure: Double?,
        visibility: Double?,
        uvIndex: Int?
    ): List<DayDetailItemViewState> = listOf(
        item(R.drawable.ic_cloudy, R.string.daily_item_title_cloud_cover, cloudCover, Formatter.percent),
        item(R.drawable.ic_wind, R.string.daily_item_title_wind_speed, windSpeed, Formatter.singleDecimal),
        item(R.drawable.ic_humidity, R.string.daily_item_title_humidity, humidity, Formatter.percent),
        item(R.drawable.ic_pressure, R.string.daily_item_title_pressure, pressure, Formatter.wholeNumber),
        item(R.drawable.ic_visibility, R.string.daily_item_title_visibility, visibility, Formatter.singleDecimal),
        item(R.drawable.ic_uv_index, R.string.daily_item_title_uv_index, uvIndex, Formatter.wholeNumber)
    )

    /**
     * value is Any? so the Double fields and the Int uvIndex can share one helper. A null never
     * reaches format: a null humidity gives "-", while 0.5 goes through Formatter.percent.
     */
    private fun item(icon: Int, name: Int, value: Any?, format: Format) =
        DayDetailItemViewState(icon, name, value?.let { format.format(it) } ?: FIELD_EMPTY)

    private fun formatTime(epochSeconds: Long?): String =
        epochSeconds?.let { Formatter.hourMinute.format(Date(it * 1000)) } ?: FIELD_EMPTY

    /**
     * If WeatherCondition.fromId doesn't know the id, the screen shows CLEAR_DAY's icon instead of
     * failing.
     */
    private fun iconOf(conditionId: String): Int =
        WeatherCondition.toResourceId(WeatherCondition.fromId(conditionId) ?: WeatherCondition.CLEAR_DAY)

    /**
     * Night mode is read from the update's own timestamp, sunrise and sunset, not from the day or
     * hour shown. So every index of one update gets the same mode.
     */
    private fun isNightMode(update: CompleteWeatherUpdate): Boolean =
        !isDaytime(update.timestamp, update.sunrise, update.sunset)

    companion object {
        // This is shown for any missing detail value, sunrise or sunset.
        private const val FIELD_EMPTY = "-"
    }
}

/**
 * The update the weather screen shows (cached, or the demo weather in demo mode), in the user's
 * temperature unit.
 */
internal suspend fun shownUpdate(
    userPrefs: UserPrefs,
    weatherRepository: WeatherRepository,
    demoWeatherRepository: DemoWeatherRepository,
    locationRepository: LocationRepository
): CompleteWeatherUpdate = TemperatureConverter.convertUpdateToTemperatureUnits(
    if (userPrefs.demoMode) {
        demoWeatherRepository.getWeather()
    } else {
        // Outside demo mode, having no selected place throws. getUpdate and DailyWeatherViewModel
        // catch it and show Error.
        val location = locationRepository.getSelectedLocation()
            ?: throw Exception("No location selected")
        weatherRepository.getWeather(location)
    },
    userPrefs.temperatureUnit
)
