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
        if (com.google.firebase.FirebaseApp.getApps(app).isEmpty()) com.google.firebase.FirebaseApp.initializeApp(app, com.google.firebase.FirebaseOptions.Builder().setApplicationId("1:1:android:1").setApiKey("AIzaSyA0000000000000000000000000000000").setProjectId("p").build())
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val root = activity.window.decorView
        fun texts() = TestApp.shownTexts(root)
        fun next() { activity.findViewById<Button>(R.id.nextButton).performClick(); TestApp.waitUntil { true } ; Thread.sleep(600) }
        TestApp.waitUntil { texts().contains("Welcome!") }
        println("S1 " + texts())
        next(); TestApp.waitUntil { texts().contains("Your privacy") }
        println("S2 " + texts())
        next(); TestApp.waitUntil { texts().contains("Language") }
        println("S3 " + texts())
        next(); TestApp.waitUntil { texts().contains("Add a place") }
        println("S4 " + texts())
        activity.findViewById<Button>(R.id.addLocationButton).performClick()
        TestApp.waitUntil { activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.any { it is DialogFragment } }
        val dialog = activity.supportFragmentManager.fragments.flatMap { it.childFragmentManager.fragments }.first { it is DialogFragment } as DialogFragment
        val dv = dialog.requireView()
        dv.findViewById<EditText>(R.id.searchEditText).setText("Paris")
        dv.findViewById<Button>(R.id.searchButton).performClick()
        val list = dv.findViewById<ListView>(R.id.resultsListView)
        TestApp.waitUntil { list.adapter.count > 0 }
        println("RESULT " + list.adapter.getItem(0))
        list.performItemClick(null, 0, 0)
        val nav = (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment) as NavHostFragment).navController
        TestApp.waitUntil { nav.currentDestination?.id == R.id.iapFragment }
        println("After onboarding: " + texts())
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
