/*
 * One-time effects for the weather service configuration screen: nothing pending, a
 * location-selection snackbar, or a service toggle with its state.
 */
package com.renredex.funnyweather.service.configure

import com.renredex.funnyweather.service.WeatherServiceState

sealed class ConfigureWeatherServiceViewEffect {

    object None : ConfigureWeatherServiceViewEffect()

    object SelectLocationSnackbar : ConfigureWeatherServiceViewEffect()

    data class ToggleService(val state: WeatherServiceState) : ConfigureWeatherServiceViewEffect()
}
