/*
 * Declares the backend's HTTP endpoints as a Retrofit interface of suspend functions and builds
 * its implementation. provideWeatherService sets the base URL and Gson conversion and gives
 * Retrofit an OkHttp client with two interceptors. The first adds the bearer token, when the user
 * repository has one, and the FW_USER_ID header. RefreshTokenRetryInterceptor is added after it,
 * so it receives requests that already carry those headers.
 */
package com.renredex.funnyweather.weather

import com.renredex.funnyweather.model.CompleteWeatherUpdate
import com.renredex.funnyweather.model.Phrase
import com.renredex.funnyweather.user.UserRepository
import io.reactivex.schedulers.Schedulers
import kotlinx.coroutines.runBlocking
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response
import retrofit2.Retrofit
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

interface WeatherService {

    /**
     * Both coordinates share one path segment, joined by '&'. Retrofit leaves any null query
     * argument out of the URL.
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

    /**
     * Retrofit URL-encodes the id into the path, and the response body is parsed as a Phrase.
     */
    @PUT("phrase/{id}/like")
    suspend fun likePhrase(@Path("id") id: String): Phrase

    @PUT("phrase/{id}/unlike")
    suspend fun unlikePhrase(@Path("id") id: String): Phrase

}

/**
 * The setting (a system property) that points every base URL of the app at another backend; when
 * it is unset each service keeps the URL its code names.
 */
const val BACKEND_URL_PROPERTY = "funnyweather.backend.url"

fun provideWeatherService(userRepository: UserRepository): WeatherService =
    Retrofit.Builder()
        .baseUrl(System.getProperty(BACKEND_URL_PROPERTY) ?: "https://api.forecast-service.example")
        .addConverterFactory(GsonConverterFactory.create())
        .addCallAdapterFactory(RxJava2CallAdapterFactory.createWithScheduler(Schedulers.io()))
        .client(
            OkHttpClient.Builder().addInterceptor(object : Interceptor {
                override fun intercept(chain: Interceptor.Chain): Response {
                    val requestBuilder = chain.request().newBuilder()
                    // runBlocking lets the synchronous intercept call the repository. Because
                    // proceed runs inside it, the OkHttp thread stays blocked until the rest of
                    // the chain returns.
                    return runBlocking {
                        // Without a token, the request goes on with no Authorization header.
                        userRepository.getToken()?.let {
                            requestBuilder.header(
                                "Authorization",
                                "Bearer $it"
                            )
                        }
                        // header replaces any FW_USER_ID value already present rather than adding
                        // a second one.
                        requestBuilder.header(
                            "FW_USER_ID",
                            userRepository.getId()
                        )
                        return@runBlocking chain.proceed(requestBuilder.build())
                    }
                }
            }).addInterceptor(RefreshTokenRetryInterceptor(userRepository)).build()
        )
        .build()
        .create(WeatherService::class.java)
