package com.renredex.funnyweather.widget

import com.renredex.funnyweather.weather.BACKEND_URL_PROPERTY
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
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

/**
 * The widget backend's default base URL, the same host the weather service uses.
 */
const val WIDGET_WEATHER_SERVICE_URL = "https://api.forecast-service.example"

fun provideWidgetWeatherService(): WidgetWeatherService =
    Retrofit.Builder()
        .baseUrl(System.getProperty(BACKEND_URL_PROPERTY) ?: WIDGET_WEATHER_SERVICE_URL)
        .addConverterFactory(GsonConverterFactory.create())
        .build()
        .create(WidgetWeatherService::class.java)
