package com.renredex.funnyweather.analytics

import android.util.Log
import android.widget.Button
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.renredex.funnyweather.*
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/**
 * Accepting the privacy step switches Firebase crash and analytics collection on, and
 * Firebase Analytics takes the event recorded at that step.
 */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : AppTest() {

    @Test
    fun privacyAcceptSwitchesCollectionOnAndAnalyticsTakesTheAcceptEvent() {
        ShadowLog.setLoggable("FA", Log.DEBUG)
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCrashlyticsCollectionEnabled(false)
        val activity = TestApp.open(MainActivity::class.java).get()
        val analytics = FirebaseAnalytics.getInstance(activity)
        // Analytics answers calls in order, so an answer means every earlier event was taken or dropped.
        fun sessionId(): Long? = analytics.sessionId.let { task -> TestApp.waitUntil { task.isComplete }; task.result }
        fun dropped() = ShadowLog.getLogsForTag("FA").count { it.msg == "Event not sent since app measurement is disabled" }
        var droppedBeforeAccept = 0
        for (title in listOf(R.string.onboarding_welcome_title, R.string.onboarding_privacy_title)) {
            TestApp.waitUntil { TestApp.shownTexts(activity.window.decorView).contains(activity.getString(title)) }
            assertNull(sessionId())
            droppedBeforeAccept = dropped()
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            activity.findViewById<Button>(R.id.nextButton).performClick()
        }
        TestApp.waitUntil { crashlytics.isCrashlyticsCollectionEnabled && sessionId() != null }
        // privacy_accepted, recorded at the accept, is not among the events dropped while collection was off.
        assertEquals(droppedBeforeAccept, dropped())
    }
}
