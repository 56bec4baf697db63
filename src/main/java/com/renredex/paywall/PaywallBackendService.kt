/*
 * Declares the paywall backend's two calls for Retrofit. createPaywallBackendService builds the
 * implementation, which parses with Gson and adds Basic authorization to each request through an
 * interceptor.
 */
package com.renredex.paywall

import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface PaywallBackendService {

    /**
     * versionCode goes as a query parameter, e.g. paywall?versionCode=42.
     */
    @GET("paywall")
    suspend fun getPaywall(@Query("versionCode") versionCode: Int): GetPaywallResponse

    /**
     * The request is sent as a JSON body and the call returns nothing, so only a thrown error
     * signals failure.
     */
    @POST("paywall/event")
    suspend fun recordEvent(@Body request: RecordEventRequest)
}

/**
 * Every request carries `Authorization: Basic <credential>`, the credential read anew each time.
 */
fun createPaywallBackendService(url: String, credential: () -> String): PaywallBackendService =
    Retrofit.Builder()
        .baseUrl(url)
        .addConverterFactory(GsonConverterFactory.create())
        .client(
            OkHttpClient.Builder().addInterceptor { chain ->
                chain.proceed(
                    chain.request().newBuilder()
                        .header("Authorization", "Basic ${credential()}")
                        .build()
                )
            }.build()
        )
        .build()
        .create(PaywallBackendService::class.java)
