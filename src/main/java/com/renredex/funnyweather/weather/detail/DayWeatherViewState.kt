package com.renredex.funnyweather.weather.detail

import com.renredex.funnyweather.model.Precipitation

/**
 * Screen state is exactly one of Loading, Error, or a Success subtype (Hour or Day), so a when
 * over it can be exhaustive.
 */
sealed class DayWeatherViewState{

    class Hour(
        val temperature: String,
        title: String,
        icon: Int,
        description: String,
        nightMode: Boolean,
        iapPurchased: Boolean,
        precipitation: Precipitation?,
        detailItems: List<DayDetailItemViewState>
    ) : DayWeatherViewState.Success(
        title, icon, description, nightMode, iapPurchased, precipitation, detailItems
    )

    /**
     * Day adds high and low temperatures plus sunrise and sunset to the shared Success fields,
     * while Hour carries a single temperature.
     */
    class Day(
        val temperatureHigh: String,
        val temperatureLow: String,
        val sunrise: String,
        val sunset: String,
        title: String,
        icon: Int,
        description: String,
        nightMode: Boolean,
        iapPurchased: Boolean,
        precipitation: Precipitation?,
        detailItems: List<DayDetailItemViewState>
    ) : DayWeatherViewState.Success(
        title, icon, description, nightMode, iapPurchased, precipitation, detailItems
    )

    /**
     * Loading and Error carry no data, so each is a single shared instance.
     */
    object Loading : DayWeatherViewState()

    object Error : DayWeatherViewState()

    /**
     * View state of weather detail screen, base class of hourly and daily state.
     * @param title The page title.
     * @param icon The weather icon.
     * @param description human-readable description of the weather conditions.
     * @param nightMode whether the app is in night mode.
     * @param iapPurchased whether the in-app purchase has been made.
     * @param precipitation The precipitation, if any.
     * @param detailItems The detail items.
     */
    sealed class Success(
        val title: String,
        val icon: Int,
        val description: String,
        val nightMode: Boolean,
        val iapPurchased: Boolean,
        val precipitation: Precipitation?,
        val detailItems: List<DayDetailItemViewState>
    ) : DayWeatherViewState()

}
