/*
 * Two screen states: Success carries the locations and a selection that is null when there are
 * none, and ShowIap asks for the purchase.
 */
package com.renredex.funnyweather.widget.configure

import com.renredex.funnyweather.location.Location

sealed class ConfigureWeatherAppWidgetViewState {
    data class Success(
        val locations: List<SelectableLocation>,
        val selectedLocation: Location?
    )
        : ConfigureWeatherAppWidgetViewState()

    object ShowIap : ConfigureWeatherAppWidgetViewState()
}
