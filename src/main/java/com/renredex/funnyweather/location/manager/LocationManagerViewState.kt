/*
 * Sealed screen state; Success holds the selectable location list.
 */
package com.renredex.funnyweather.location.manager

import com.renredex.funnyweather.widget.configure.SelectableLocation

sealed class LocationManagerViewState {
    data class Success(val locations: List<SelectableLocation>) :
        LocationManagerViewState()
}
