/*
 * One-off actions for the location manager screen, with None meaning that no action is pending.
 */
package com.renredex.funnyweather.location.manager

sealed class LocationManagerViewEffect {

    object None : LocationManagerViewEffect()

    object SavedLocation : LocationManagerViewEffect()

    object DeletedLocation : LocationManagerViewEffect()

    object NavigateToWeather : LocationManagerViewEffect()
}
