/*
 * Builds the notifications that the weather service and its refresh worker post under one shared
 * ID: a placeholder shown at startup and a summary of location, temperature and weather phrase.
 * Both builders register the low-importance channel first, so the channel exists before anything
 * is posted on API 26 and later. Only the summary carries a tap action, which opens MainActivity
 * in a fresh task.
 */
package com.renredex.funnyweather.service

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import androidx.core.app.NotificationCompat
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.R
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.model.CompleteWeatherUpdate
import com.renredex.funnyweather.util.Formatter

class WeatherNotification {

    companion object {

        /**
         * Shared by startForeground and the worker's notify call, so every update replaces the
         * same notification instead of adding another.
         */
        const val ID = 6969
        private const val CHANNEL_ID = "notificationService"

        /**
         * Content text falls back to an empty string when the current conditions have no phrase.
         */
        fun create(context: Context, weather: CompleteWeatherUpdate, location: Location): Notification {
            createChannel(context)

            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_weather_notification)
                .setContentTitle(buildTitle(weather, location))
                .setContentText(weather.current.phraseRef?.text ?: "")
                .setContentIntent(getMainActivityPendingIntent(context))
                .setOnlyAlertOnce(true) // Prevent new notification sound
                .build()
        }

        /**
         * Sets no content intent, so tapping it before the first refresh opens nothing.
         */
        fun createInitialNotification(context: Context): Notification {
            createChannel(context)
            return NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_weather_notification)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_initial_text))
                .setOnlyAlertOnce(true) // Prevent new notification sound
                .build()
        }

        private fun getMainActivityPendingIntent(context: Context): PendingIntent {
            // Start the main activity in a fresh task
            val contentIntent = Intent(context, MainActivity::class.java).apply {
                flags = Intent.FLAG_ACTIVITY_NEW_TASK or
                        Intent.FLAG_ACTIVITY_CLEAR_TASK
            }

            // FLAG_IMMUTABLE exists only from API 23; older versions pass no flags. Request code 0
            // and an identical intent make every call resolve to the same PendingIntent.
            return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PendingIntent.getActivity(context, 0, contentIntent, PendingIntent.FLAG_IMMUTABLE)
            } else {
                PendingIntent.getActivity(context, 0, contentIntent, 0)
            }
        }

        private fun createChannel(context: Context) {
            // Create the NotificationChannel, but only on API 26+ because
            // the NotificationChannel class is new and not in the support library
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                val name = context.getString(R.string.weather_service_notif_channel_name)
                val descriptionText = context.getString(R.string.weather_service_notification_channel_desc)
                // Low importance shows the notification without sound; registering an existing
                // channel ID again only updates its name and description.
                val importance = NotificationManager.IMPORTANCE_LOW
                val channel = NotificationChannel(CHANNEL_ID, name, importance).apply {
                    description = descriptionText
                }

                val notificationManager = context.getSystemService(NotificationManager::class.java)
                if (notificationManager != null) {
                    notificationManager.createNotificationChannel(channel)
                }
            }
        }

        private fun buildTitle(weather: CompleteWeatherUpdate, location: Location): String {

            val formattedTemperature = Formatter.temperature.format(weather.current.temperature)
            // If the formatter turns the temperature into "12°" and the location is named Oslo,
            // the title reads "Oslo - 12°".
            return location.name + " - " + formattedTemperature
        }
    }
}
