package com.renredex.funnyweather.widget

import com.renredex.funnyweather.weather.BACKEND_URL_PROPERTY
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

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
