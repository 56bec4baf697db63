/*
 * Enables automatic FCM initialization and sends the device's current registration token to the
 * weather backend. The token arrives asynchronously from a Firebase task, and the upload then runs
 * in a coroutine on the IO dispatcher.
 */
package com.renredex.funnyweather.messaging

import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.weather.UpdateFcmTokenRequest
import com.renredex.funnyweather.weather.WeatherService
import com.google.firebase.Firebase
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.messaging
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object PushNotifications {
    private val scope = CoroutineScope(Dispatchers.IO)

    fun initialize(weatherService: WeatherService) {
        Firebase.messaging.isAutoInitEnabled = true

        // Only success is handled, so a failed token fetch sends and logs nothing.
        FirebaseMessaging.getInstance().token
            .addOnSuccessListener {
                scope.launch {
                    try {
                        // Sends the token that already exists, while MessagingService only reacts
                        // to new tokens.
                        weatherService.updateFcmToken(UpdateFcmTokenRequest(it))
                    } catch (e: Exception) {
                        Analytics.log("PushNotifications", "Failed to update fcm token", e)
                    }
                }
            }
    }
}
