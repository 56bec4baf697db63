package com.renredex.funnyweather.analytics

import android.widget.Button
import com.google.firebase.crashlytics.FirebaseCrashlytics
import com.renredex.funnyweather.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowSystemClock
import java.time.Duration

/** Job 20: accepting the privacy step switches Firebase crash and analytics collection on. */
@RunWith(RobolectricTestRunner::class)
class AnalyticsTest : AppTest() {

    @Test
    fun privacyAcceptSwitchesCollectionOn() {
        val crashlytics = FirebaseCrashlytics.getInstance()
        crashlytics.setCrashlyticsCollectionEnabled(false)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        for (title in listOf(R.string.onboarding_welcome_title, R.string.onboarding_privacy_title)) {
            TestApp.waitUntil { TestApp.shownTexts(activity.window.decorView).contains(activity.getString(title)) }
            ShadowSystemClock.advanceBy(Duration.ofSeconds(1))
            activity.findViewById<Button>(R.id.nextButton).performClick()
        }
        TestApp.waitUntil { crashlytics.isCrashlyticsCollectionEnabled }
    }
}
