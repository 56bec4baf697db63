/*
 * Drives the settings screen through MainActivity under Robolectric for a returning user placed in
 * Oslo, then reads back what was stored through UserPrefsRepository and shared preferences. Each
 * test starts with openSettings, which waits for the weather screen's degree text, keeps that
 * number in fahrenheit, clicks the settings button and waits until the cold-threshold field shows
 * the stored value, so edits begin only after the form has been filled. The tests then check the
 * saved preferences and the redrawn temperature, the move to the purchase screen with its About
 * source, and the browser intents started by the link buttons.
 */
package com.renredex.funnyweather.about

import android.content.Context
import android.view.View
import android.widget.EditText
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.iap.IapFragmentArgs
import com.renredex.funnyweather.iap.IapFragmentSource
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.temperature.TemperatureUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import kotlin.math.abs

/** Settings, opened from the weather screen's settings button. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest : AppTest() {

    private val app = ApplicationProvider.getApplicationContext<Context>()
    private val prefsRepository = UserPrefsRepository(app)
    /**
     * Temperature shown before any setting changes. savesSettingsAndTheWeatherScreenUsesThem
     * treats it as Fahrenheit and converts it, so it can check the reading shown after Celsius is
     * switched on.
     */
    private var fahrenheit = 0

    private fun openSettings(): MainActivity {
        returningUser(Location("Oslo", 59.91, 10.75))
        val activity = TestApp.open(MainActivity::class.java).get()
        TestApp.waitUntil { temperature(activity) != null }
        fahrenheit = temperature(activity)!!
        activity.findViewById<View>(R.id.settingsButton).performClick()
        // prefs() is read again at each poll, so the wait ends when the field matches whatever is
        // stored, not some fixed text.
        TestApp.waitUntil { activity.findViewById<EditText>(R.id.coldTemperatureThresholdEditText)?.text?.toString() == "${prefs().coldTemperatureThreshold}" }
        return activity
    }

    /**
     * Blocks the test thread until the repository's suspend get returns, so assertions read the
     * stored record synchronously.
     */
    private fun prefs() = runBlocking { prefsRepository.get() }

    /**
     * Takes the first shown text ending in a degree sign and parses what comes before it, so "12°"
     * gives 12 and "-3°" gives -3. Null means no temperature is shown yet, and a non-numeric
     * prefix makes toInt throw.
     */
    private fun temperature(activity: MainActivity) =
        TestApp.shownTexts(activity.window.decorView).firstOrNull { it.endsWith("°") }?.dropLast(1)?.toInt()

    private fun nav(activity: MainActivity) =
        TestApp.navHost(activity).navController

    @Test
    fun savesSettingsAndTheWeatherScreenUsesThem() {
        val activity = openSettings()
        activity.findViewById<View>(R.id.useCelsiusSwitch).performClick()
        activity.findViewById<EditText>(R.id.coldTemperatureThresholdEditText).setText("cold")
        // Surrounding spaces are accepted: the assertion below expects 90 to be stored.
        activity.findViewById<EditText>(R.id.hotTemperatureThresholdEditText).setText(" 90 ")
        activity.findViewById<View>(R.id.filterProfanitySwitch).performClick()
        activity.findViewById<View>(R.id.personalizedAdsCheckbox).performClick()
        activity.findViewById<View>(R.id.saveButton).performClick()
        // The snackbar signals that the save has finished, so the prefs read right after it sees
        // the new values.
        TestApp.waitUntil { TestApp.shownTexts(activity.window.decorView).contains(activity.getString(R.string.snackbar_text_prefs_saved)) }

        val saved = prefs()
        assertEquals(TemperatureUnit.CELSIUS, saved.temperatureUnit)
        // Text that is not a number keeps the stored threshold, and the field shows it again.
        assertEquals(UserPrefsRepository.DEFAULT_COLD_THRESHOLD, saved.coldTemperatureThreshold)
        assertEquals(UserPrefsRepository.DEFAULT_COLD_THRESHOLD.toString(), activity.findViewById<EditText>(R.id.coldTemperatureThresholdEditText).text.toString())
        assertEquals(90, saved.hotTemperatureThreshold)
        assertTrue(saved.filterProfanity)
        // The personalised-ads choice lives in its own shared-preferences file and is read from
        // there directly, not through UserPrefsRepository.
        assertTrue(app.getSharedPreferences("ads_stand_in", Context.MODE_PRIVATE).getBoolean("personalized", false))

        activity.onBackPressedDispatcher.onBackPressed()
        TestApp.waitUntil { nav(activity).currentDestination?.id == R.id.weatherFragment && temperature(activity) != null }
        // Worked case: a first reading of 50 gives (50 - 32) * 5 / 9 = 10, so the Celsius reading
        // must be 9, 10 or 11. The one-degree slack covers rounding on either side.
        assertTrue(abs(temperature(activity)!! - (fahrenheit - 32) * 5.0 / 9) <= 1)
    }

    @Test
    fun textToSpeechNeedsThePurchase() {
        val activity = openSettings()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.ttsSwitch).visibility)
        activity.findViewById<View>(R.id.upgradeButton).performClick()
        val nav = nav(activity)
        assertEquals(R.id.iapFragment, nav.currentDestination?.id)
        // The purchase screen receives IapFragmentSource.About in its navigation arguments.
        assertEquals(IapFragmentSource.About, IapFragmentArgs.fromBundle(nav.currentBackStackEntry!!.arguments!!).source)
        nav.popBackStack()

        // The purchase is granted straight in storage, not through billing. Settings is then
        // opened again so it is built with the purchase already recorded, which shows the
        // text-to-speech switch and hides the upgrade button.
        runBlocking { prefsRepository.updateIapPurchased(true) }
        TestApp.waitUntil { true }
        nav.navigate(R.id.aboutFragment)
        TestApp.waitUntil { activity.findViewById<View>(R.id.ttsSwitch)?.visibility == View.VISIBLE }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.upgradeButton).visibility)
        activity.findViewById<View>(R.id.ttsSwitch).performClick()
        activity.findViewById<View>(R.id.demoModeSwitch).performClick()
        activity.findViewById<View>(R.id.saveButton).performClick()
        // Saving is asynchronous, so this polls the stored record. Demo mode and the purchase flag
        // must then survive in the same record.
        TestApp.waitUntil { prefs().textToSpeechEnabled }
        assertTrue(prefs().demoMode && prefs().iapPurchased)
    }

    @Test
    fun linksOpenTheBrowser() {
        val activity = openSettings()
        // Each click is expected to start exactly one activity. nextStartedActivity takes the
        // earliest intent that has not been read, so the URLs come out in the same order as the
        // buttons.
        val urls = listOf(R.id.darkSkyButton, R.id.privacyPolicyButton, R.id.ccByButton).map {
            activity.findViewById<View>(it).performClick()
            shadowOf(activity).nextStartedActivity.dataString
        }
        assertEquals(listOf("https://darksky.net", "https://maker.example/privacy/policy.txt",
            "https://creativecommons.org/licenses/by/4.0/"), urls)
    }
}
