/*
 * Foreground service that shows a placeholder notification, then schedules weather refreshes
 * through WorkManager: one immediate run plus a named periodic job. KEEP on the fixed name means
 * repeated starts leave an existing schedule untouched instead of stacking duplicates.
 */
package com.renredex.funnyweather.service

import android.annotation.SuppressLint
import android.app.Service
import android.content.Intent
import android.os.IBinder
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

class WeatherForegroundService : Service() {

    companion object {
        const val PERIODIC_WORK_ID_REFRESH_WEATHER = "funny_weather_refresh_worker"
    }

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("CheckResult")
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {

        with(this) {
            // Posts the placeholder under the same ID the worker later reuses, so each refresh
            // replaces this notification.
            startForeground(
                WeatherNotification.ID,
                WeatherNotification.createInitialNotification(this)
            )

            val singleWorkRequest = OneTimeWorkRequest.Builder(RefreshWeatherWorker::class.java).build()
            // Hourly interval with a 15-minute flex window, so each run may start anywhere in the
            // last quarter of its hour.
            val periodicWorkRequest =
                PeriodicWorkRequest.Builder(
                    RefreshWeatherWorker::class.java,
                    1,
                    TimeUnit.HOURS,
                    15,
                    TimeUnit.MINUTES,
                ).build()

            val workManager = WorkManager.getInstance(this)
            workManager.enqueue(singleWorkRequest)
            workManager.enqueueUniquePeriodicWork(
                PERIODIC_WORK_ID_REFRESH_WEATHER,
                ExistingPeriodicWorkPolicy.KEEP,
                periodicWorkRequest
            )
        }

        // Asks the system to recreate the service after it is killed, which reruns this method and
        // queues another one-time refresh.
        return START_STICKY
    }
}
