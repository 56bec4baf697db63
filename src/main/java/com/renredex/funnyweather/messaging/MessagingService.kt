/*
 * Forwards each token that Firebase Cloud Messaging hands to this service to the weather backend,
 * using a coroutine on the IO dispatcher so the network call stays off the main thread.
 */
package com.renredex.funnyweather.messaging

import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.weather.UpdateFcmTokenRequest
import com.renredex.funnyweather.weather.WeatherService
import com.google.firebase.messaging.FirebaseMessagingService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject

class MessagingService : FirebaseMessagingService() {
    /**
     * Resolved by Koin on first access.
     */
    private val weatherService: WeatherService by inject()
    private val scope = CoroutineScope(Dispatchers.IO)

    override fun onNewToken(token: String) {
        scope.launch {
            try {
                weatherService.updateFcmToken(UpdateFcmTokenRequest(token))
            } catch (e: Exception) {
                Analytics.log("MessagingService", "Failed to update fcm token", e)
            }
        }
    }
}
