package com.renredex.funnyweather.weather.detail

/**
 * Which forecast list the detail screen's index points into.
 */
enum class DetailPeriod {
    Day,
    Hour
}
