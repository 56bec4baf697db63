/*
 * Each method is a single WeatherService call whose result is passed straight back. The two list
 * reads share one endpoint, so each of them fetches the user's phrases anew.
 */
package com.renredex.funnyweather.phrase

import com.renredex.funnyweather.model.Phrase
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.weather.SubmitPhraseRequest
import com.renredex.funnyweather.weather.SubmitPhraseResponse
import com.renredex.funnyweather.weather.WeatherService

/**
 * The user's phrase actions over WeatherService. A missing list in the backend's answer reads as
 * empty.
 */
class PhraseService(private val weatherService: WeatherService) {

    suspend fun like(phraseId: String): Phrase = weatherService.likePhrase(phraseId)

    suspend fun unlike(phraseId: String): Phrase = weatherService.unlikePhrase(phraseId)

    /**
     * Fetches the whole user phrase answer and keeps only the liked list; getSubmittedPhrases
     * makes its own separate request.
     */
    suspend fun getLikedPhrases(): List<Phrase> = weatherService.getUserPhrases().liked ?: emptyList()

    suspend fun getSubmittedPhrases(): List<Phrase> = weatherService.getUserPhrases().submitted ?: emptyList()

    /**
     * Only the condition's id goes into the request, not the condition itself.
     */
    suspend fun submitPhrase(text: String, condition: WeatherCondition): SubmitPhraseResponse =
        weatherService.submitPhrase(SubmitPhraseRequest(text, condition.id))
}
