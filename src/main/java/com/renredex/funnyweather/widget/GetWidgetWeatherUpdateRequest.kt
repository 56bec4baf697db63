/*
 * Request body carrying the list of locations whose widget weather is wanted.
 */
package com.renredex.funnyweather.widget

import com.renredex.funnyweather.location.Location

data class GetWidgetWeatherUpdateRequest(val locations: List<Location>)
