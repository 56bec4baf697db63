/*
 * Lists the one-shot actions the configure screen runs once and then clears: show the widget and
 * finish, or ask for a location.
 */
package com.renredex.funnyweather.widget.configure

import com.renredex.funnyweather.widget.WidgetViewState

sealed class ConfigureWeatherAppWidgetViewEffect {
    data class UpdateWidget(val appWidgetId: Int, val widgetViewState: WidgetViewState) : ConfigureWeatherAppWidgetViewEffect()
    object SelectLocationSnackbar : ConfigureWeatherAppWidgetViewEffect()

    /**
     * Means there is no pending action.
     */
    object None : ConfigureWeatherAppWidgetViewEffect()
}
