/*
 * One detail row: icon, name string resource id, and display value.
 */
package com.renredex.funnyweather.weather.detail

data class DayDetailItemViewState(
    val icon: Int,
    val name: Int,
    val value: String
)
