package com.renredex.funnyweather.tmpcheck

// TEMPORARY helper check, deleted after the run.
import android.Manifest
import android.location.Address
import android.location.Geocoder
import android.widget.Button
import android.widget.EditText
import android.widget.ListView
import androidx.fragment.app.DialogFragment
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

@Implements(Geocoder::class)
class TmpGeocoder {
    companion object { @JvmStatic @Implementation fun isPresent() = true }
    @Implementation
    fun getFromLocationName(name: String, max: Int): List<Address> = listOf(Address(Locale.US).apply {
        locality = name; adminArea = "Region"; countryName = "Land"; latitude = 48.85; longitude = 2.35
    })
}

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [TmpGeocoder::class])
class ZzTmpScreensCheckTest : AppTest() {
    @Test
    fun walk() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        app.getSharedPreferences("main", 0).edit().putBoolean("run_before_3", true).commit()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        fun texts() = TestApp.shownTexts(root)
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController
        TestApp.waitUntil { nav.currentDestination?.id == R.id.locationManagerFragment }
        println("LM0 " + texts())
        println("CLICK " + activity.findViewById<Button>(R.id.addLocationButton).performClick())
        TestApp.waitUntil { true }
        println("FRAGS " + activity.supportFragmentManager.fragments + " / " + activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments })
        TestApp.waitUntil { activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is DialogFragment } }
        val dialog = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.first { it is DialogFragment } as DialogFragment
        val dv = dialog.requireView()
        dv.findViewById<EditText>(R.id.searchEditText).setText("Paris")
        dv.findViewById<Button>(R.id.searchButton).performClick()
        val list = dv.findViewById<ListView>(R.id.resultsListView)
        Thread.sleep(1000); TestApp.waitUntil { true }
        println("DIALOG " + TestApp.shownTexts(dv) + " count=" + list.adapter.count + " progress=" + dv.findViewById<android.view.View>(R.id.progressSpinner).visibility)
        Thread.getAllStackTraces().filter { it.key.name.contains("DefaultDispatcher") }.forEach { (t, st) -> println("THREAD " + t.name + " " + st.take(12).joinToString(" <- ")) }
        TestApp.waitUntil { list.adapter.count > 0 }
        println("RESULT " + list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        TestApp.waitUntil { nav.currentDestination?.id == R.id.weatherFragment }
        println("WEATHER " + texts())
        nav.navigate(R.id.locationManagerFragment)
        TestApp.waitUntil { texts().contains("Paris, Region, Land") }
        println("LM " + texts())
        nav.navigate(R.id.aboutFragment)
        TestApp.waitUntil { texts().contains("Settings") && activity.findViewById<EditText>(R.id.coldTemperatureThresholdEditText).text.toString() == "45" }
        activity.findViewById<EditText>(R.id.coldTemperatureThresholdEditText).setText("abc")
        activity.findViewById<EditText>(R.id.hotTemperatureThresholdEditText).setText("80")
        activity.findViewById<Button>(R.id.saveButton).performClick()
        TestApp.waitUntil { texts().contains("Preferences saved") }
        println("ABOUT " + texts())
        assertEquals("45", activity.findViewById<EditText>(R.id.coldTemperatureThresholdEditText).text.toString())
        nav.navigate(R.id.submitPhraseFragment)
        TestApp.waitUntil { texts().contains("SUBMITTED") }
        Thread.sleep(500); TestApp.waitUntil { true }
        println("PHRASE " + texts())
        activity.findViewById<Button>(R.id.submitPhraseButton).performClick()
        TestApp.waitUntil { texts().contains("Please enter a phrase first.") }
        activity.findViewById<EditText>(R.id.phraseEditText).setText("It is raining cats")
        activity.findViewById<Button>(R.id.submitPhraseButton).performClick()
        TestApp.waitUntil { nav.currentDestination?.id != R.id.submitPhraseFragment }
        nav.navigate(R.id.submitPhraseFragment)
        TestApp.waitUntil { texts().contains("It is raining cats") }
        println("PHRASE2 " + texts())
    }
}
