/*
 * Parses the raw resource with Gson on the IO dispatcher on every getWeather call; nothing is
 * cached.
 */
package com.renredex.funnyweather.weather

import android.content.Context
import com.google.gson.Gson
import com.renredex.funnyweather.R
import com.renredex.funnyweather.model.CompleteWeatherUpdate
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Serves the bundled demo weather (res/raw/demo_weather.json, in Fahrenheit) without the backend.
 */
class DemoWeatherRepository(private val context: Context) {

    suspend fun getWeather(): CompleteWeatherUpdate = withContext(Dispatchers.IO) {
        // use closes the reader, and with it the resource stream, even when parsing throws.
        context.resources.openRawResource(R.raw.demo_weather).bufferedReader().use {
            Gson().fromJson(it, CompleteWeatherUpdate::class.java)
        }
    }
}
