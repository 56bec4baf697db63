package com.renredex.funnyweather.weather

import com.renredex.funnyweather.model.CompleteWeatherUpdate
import com.renredex.funnyweather.model.Phrase
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Endpoints are relative to the base URL set in provideWeatherService, and every call passes
 * through its interceptors.
 */
interface WeatherService {

    /**
     * Latitude and longitude share one path segment, joined by '&'. Retrofit omits null query
     * values from the URL.
     */
    @GET("all/coord/{lat}&{lon}")
    suspend fun getCompleteWeatherUpdate(
        @Path("lat") lat: Double,
        @Path("lon") lon: Double,
        @Query("profane") profane: Boolean?,
        @Query("coldTemperatureThreshold") coldTemperatureThreshold: Int?,
        @Query("hotTemperatureThreshold") hotTemperatureThreshold: Int?
    ): CompleteWeatherUpdate

    @GET("phrases")
    suspend fun getRecentPhrases(@Query("profane") profane: Boolean?): List<Phrase>

    @GET("user/phrases")
    suspend fun getUserPhrases(): GetUserPhrasesResponse

    @POST("phrase")
    suspend fun submitPhrase(@Body phrase: SubmitPhraseRequest): SubmitPhraseResponse

    @PUT("user/fcm/token")
    suspend fun updateFcmToken(@Body request: UpdateFcmTokenRequest): UpdateFcmTokenResponse

    @PUT("phrase/{id}/like")
    suspend fun likePhrase(@Path("id") id: String): Phrase

    @PUT("phrase/{id}/unlike")
    suspend fun unlikePhrase(@Path("id") id: String): Phrase

}
