/*
 * Response body holding one widget weather update per requested location.
 */
package com.renredex.funnyweather.widget

data class GetWidgetWeatherUpdateResponse(val updates: List<WidgetWeatherUpdate>)
