package com.renredex.funnyweather.weather

/**
 * A new phrase for review; condition is a WeatherCondition id.
 */
data class SubmitPhraseRequest(val text: String, val condition: String)
