/*
 * Maps a precipitation type string and percentage to a subtype that carries a drawable icon.
 */
package com.renredex.funnyweather.model

import com.renredex.funnyweather.R

/**
 * The percentage is stored as passed, with no range check.
 */
sealed class Precipitation(val icon: Int, val percentage: Double) {

    class Rain(percentage: Double):
            Precipitation(R.drawable.ic_rain, percentage)

    // Sleet shares the snow icon
    class Sleet(percentage: Double):
            Precipitation(R.drawable.ic_snow, percentage)

    class Snow(percentage: Double):
            Precipitation(R.drawable.ic_snow, percentage)

    companion object {
        /**
         * Matching is exact and case-sensitive, so "Rain" or any unknown type yields null.
         */
        fun fromType(type: String, percentage: Double): Precipitation? {
            when (type) {
                "rain" -> return Rain(percentage)
                "sleet" -> return Sleet(percentage)
                "snow" -> return Snow(percentage)
                else -> return null
            }
        }
    }
}
