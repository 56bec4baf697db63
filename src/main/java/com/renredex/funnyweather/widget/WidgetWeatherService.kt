package com.renredex.funnyweather.widget

import retrofit2.http.Body
import retrofit2.http.POST
import retrofit2.http.Query

/**
 * Endpoints are relative to the base URL set in provideWidgetWeatherService.
 */
interface WidgetWeatherService {

    /**
     * One update per requested location, in request order. Retrofit omits null query values.
     */
    @POST("widget/updates")
    suspend fun getWidgetWeatherUpdates(
        @Body updateRequest: GetWidgetWeatherUpdateRequest,
        @Query("profane") profane: Boolean?,
        @Query("coldTemperatureThreshold") coldTemperatureThreshold: Int?,
        @Query("hotTemperatureThreshold") hotTemperatureThreshold: Int?
    ): GetWidgetWeatherUpdateResponse
}
