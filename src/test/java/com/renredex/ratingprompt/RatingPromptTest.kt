package com.renredex.ratingprompt

import android.content.DialogInterface.BUTTON_POSITIVE
import androidx.appcompat.app.AlertDialog
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.*
import com.renredex.funnyweather.location.Location
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The app counts its opens and the weather screen shows the legacy prompt at the fifth. */
@RunWith(RobolectricTestRunner::class)
class RatingPromptTest : AppTest() {
    private val app: FunnyWeatherApplication = ApplicationProvider.getApplicationContext()

    private fun openWeather() = TestApp.open(MainActivity::class.java).get().also {
        TestApp.waitUntil { TestApp.shownTexts(it.window.decorView).contains("Paris") }
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog?

    private fun dialogShows(text: Int) = TestApp.shownTexts(dialog()!!.window!!.decorView).contains(app.getString(text))

    /** Opens the app five times and answers Yes to the pre-dialog; the rate dialog is then shown. */
    private fun fifthOpenToTheRateDialog(): MainActivity {
        returningUser(Location("Paris", 48.85, 2.35))
        // A new process starts the Application again.
        val reopen = { stopKoin(); app.onCreate() }
        repeat(3) { reopen() }
        openWeather()
        assertNull(dialog())

        reopen()
        val activity = openWeather()
        assertTrue(dialogShows(R.string.rating_prompt_pre_title))
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        TestApp.waitUntil { dialogShows(R.string.rating_prompt_rate_title) }
        return activity
    }

    @Test
    fun fifthOpenShowsThePromptAndYesLeadsToTheStore() {
        val activity = fifthOpenToTheRateDialog()
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        TestApp.waitUntil { shadowOf(activity).peekNextStartedActivity() != null }
        assertEquals("market://details?id=com.renredex.funnyweather", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun yesOnADeviceWithNoStoreAppKeepsTheAppOpen() {
        val activity = fifthOpenToTheRateDialog()
        // Starting an activity that no installed app handles now throws, as on a device.
        shadowOf(app).checkActivities(true)
        dialog()!!.getButton(BUTTON_POSITIVE).performClick()
        TestApp.waitUntil { !dialog()!!.isShowing }
        assertFalse(activity.isFinishing)
    }
}
