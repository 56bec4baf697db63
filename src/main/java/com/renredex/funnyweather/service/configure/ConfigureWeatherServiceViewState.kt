/*
 * Sealed state for weather service configuration: either loaded location choices with the current
 * selection and enabled flag, or a data-free IapRequired.
 */
package com.renredex.funnyweather.service.configure

import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.widget.configure.SelectableLocation

sealed class ConfigureWeatherServiceViewState {

    data class Success(val locations: List<SelectableLocation>, val selectedLocation: Location, val serviceEnabled: Boolean) : ConfigureWeatherServiceViewState()

    /**
     * A singleton, so every IapRequired instance is the same object and compares equal.
     */
    object IapRequired : ConfigureWeatherServiceViewState()
}
