/*
 * Pairs a location with a mutable selected flag, which the adapter changes in place.
 */
package com.renredex.funnyweather.widget.configure

import com.renredex.funnyweather.location.Location

data class SelectableLocation(
    val location: Location,
    var selected: Boolean = false
)
