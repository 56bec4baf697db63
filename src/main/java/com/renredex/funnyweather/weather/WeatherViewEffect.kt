/*
 * Closed set of effects for the weather view: none, open the location manager, or share a Uri.
 */
package com.renredex.funnyweather.weather

import android.net.Uri

sealed class WeatherViewEffect {
    object None : WeatherViewEffect()
    object NavigateToLocationManager : WeatherViewEffect()
    data class Share(val uri: Uri) : WeatherViewEffect()
}
