/*
 * Wraps Firebase: initialize turns on Crashlytics and Analytics collection, the log methods write
 * to Crashlytics, and recordEvent sends an Event's id and bundle to Analytics.
 */
package com.renredex.funnyweather.analytics

import com.google.firebase.Firebase
import com.google.firebase.analytics.analytics
import com.google.firebase.crashlytics.crashlytics

/**
 * Interface to Firebase Crashlytics and Analytics.
 */
object Analytics {

    fun initialize() {
        Firebase.crashlytics.setCrashlyticsCollectionEnabled(true)
        Firebase.analytics.setAnalyticsCollectionEnabled(true)
    }

    /**
     * Writes for example "Net: timeout", and records the throwable only when it is non-null.
     */
    fun log(tag: String, message: String, throwable: Throwable?) {
        Firebase.crashlytics.log("$tag: $message")
        throwable?.let(Firebase.crashlytics::recordException)
    }

    fun log(message: String?) {
        message?.let(Firebase.crashlytics::log)
    }

    fun recordEvent(event: Event) {
        Firebase.analytics.logEvent(event.id, event.bundle)
    }

}
