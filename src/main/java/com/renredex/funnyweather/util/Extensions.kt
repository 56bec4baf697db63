package com.renredex.funnyweather.util

import android.os.SystemClock
import android.view.View
import androidx.navigation.NavController
import androidx.navigation.NavDirections

/**
 * Navigates only when the current destination has the action, so a second tap that arrives after
 * the first navigation is ignored instead of crashing.
 */
fun NavController.safeNavigate(directions: NavDirections) {
    if (currentDestination?.getAction(directions.actionId) != null) {
        navigate(directions)
    }
}

private const val THROTTLE_INTERVAL_MILLIS = 500L

/**
 * Ignores taps that follow an accepted one within a short interval.
 */
fun View.setThrottleOnClickListener(onClick: (View) -> Unit) {
    var lastClickMillis = 0L
    setOnClickListener { view ->
        val now = SystemClock.elapsedRealtime()
        if (lastClickMillis == 0L || now - lastClickMillis >= THROTTLE_INTERVAL_MILLIS) {
            lastClickMillis = now
            onClick(view)
        }
    }
}
