/*
 * Drives MainActivity through first-run onboarding under Robolectric, checking each step by the
 * text it shows and the nav destination it reaches. Both tests use the companion helpers. launch
 * opens a fresh activity. tap and click advance the main looper a second before clicking.
 * waitShown polls the shown texts. pickPlace loads the search dialog's Geocoder shadow with one
 * address before searching. Koin's global container is read at the end to check what onboarding
 * saved, so those reads only make sense once the flow has reached its last destination.
 */
package com.renredex.funnyweather.onboarding

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Address
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ListView
import androidx.test.core.app.ApplicationProvider
import com.google.firebase.Firebase
import com.google.firebase.crashlytics.crashlytics
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.onboarding.location.LocationSearchFragment
import com.renredex.funnyweather.preferences.UserPrefsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration
import java.util.Locale

/** Launch and onboarding run from MainActivity as a new user runs them. */
@RunWith(RobolectricTestRunner::class)
class OnboardingTest : AppTest() {
    private val app = ApplicationProvider.getApplicationContext<Application>()


    @Test
    fun firstRunOnboardingEndsOnPaywallThenWeatherAndNextLaunchOpensWeather() {
        // Granted before launch, so the permission is already in place when onboarding reaches the
        // notification step.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        val activity = launch()
        assertEquals(R.id.onboardingHostFragment, destination(activity))
        waitShown(activity, R.string.onboarding_welcome_title)
        tap(activity, R.id.nextButton)
        waitShown(activity, R.string.onboarding_privacy_title)
        tap(activity, R.id.secondaryButton)
        // The privacy step's secondary button starts a view intent for a web page.
        // nextStartedActivity takes that recorded intent off the shadow, so it has to be read
        // before any later tap starts another.
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, browser.action)
        assertEquals("https", browser.data?.scheme)
        // Crash collection stays off until the privacy step is accepted with the next button, as
        // the assertions on either side of this tap show.
        assertFalse(Firebase.crashlytics.isCrashlyticsCollectionEnabled)
        tap(activity, R.id.nextButton)
        assertTrue(Firebase.crashlytics.isCrashlyticsCollectionEnabled)
        // Notifications are allowed already, so that step passes straight on.
        waitShown(activity, R.string.onboarding_profanity_title)
        tap(activity, R.id.filterProfanityToggleButton)
        tap(activity, R.id.nextButton)
        waitShown(activity, R.string.onboarding_location_title)
        tap(activity, R.id.addLocationButton)
        // pickPlace fills in "Region" and "Land" for the address, which is why the saved location
        // name reads "Paris, Region, Land".
        pickPlace(activity, "Paris", 48.85, 2.35)
        // Choosing a place completes onboarding and moves to the paywall.
        TestApp.waitUntil { destination(activity) == R.id.iapFragment }

        val koin = GlobalContext.get()
        // Both repositories are read through suspend calls, hence runBlocking.
        runBlocking {
            assertEquals(Location("Paris, Region, Land", 48.85, 2.35), koin.get<LocationRepository>().getSelectedLocation())
            assertTrue(koin.get<UserPrefsRepository>().get().filterProfanity)
        }
        // Cancelling the paywall continues to the weather screen. A second launch then goes
        // straight to weather, which shows onboarding is recorded as done.
        tap(activity, R.id.cancelButton)
        TestApp.waitUntil { destination(activity) == R.id.weatherFragment }
        assertEquals(R.id.weatherFragment, destination(launch()))
    }

    @Test
    fun stepSurvivesRestartAndAnsweredPermissionRequestMovesOn() {
        // Kept as a controller rather than an activity, so the test can take it through pause,
        // stop and destroy.
        val first = TestApp.open(MainActivity::class.java)
        waitShown(first.get(), R.string.onboarding_welcome_title)
        tap(first.get(), R.id.nextButton)
        waitShown(first.get(), R.string.onboarding_privacy_title)
        // The first activity is fully destroyed. The next launch resuming at the privacy step
        // shows that the reached step outlives the activity.
        first.pause().stop().destroy()

        val activity = launch()
        waitShown(activity, R.string.onboarding_privacy_title)
        tap(activity, R.id.nextButton)
        waitShown(activity, R.string.onboarding_notification_title)
        // No permission is granted in this test, so the notification step asks for
        // POST_NOTIFICATIONS, and the shadow records that as the only requested permission.
        val request = shadowOf(activity).lastRequestedPermission
        assertEquals(Manifest.permission.POST_NOTIFICATIONS, request.requestedPermissions.single())
        // The recorded request is answered with a denial. Even a denial counts as an answer and
        // moves onboarding on to the profanity step.
        @Suppress("DEPRECATION")
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            intArrayOf(PackageManager.PERMISSION_DENIED))
        waitShown(activity, R.string.onboarding_profanity_title)
    }

    companion object {
        fun launch(): MainActivity = TestApp.open(MainActivity::class.java).get()

        /**
         * Null when the nav controller has no current destination yet.
         */
        fun destination(activity: MainActivity) =
            TestApp.navHost(activity).navController.currentDestination?.id

        /**
         * Compares the resolved string exactly against every text currently shown under the
         * window's decor view.
         */
        fun waitShown(activity: MainActivity, text: Int) = TestApp.waitUntil {
            TestApp.shownTexts(activity.window.decorView).contains(activity.getString(text))
        }

        fun tap(activity: MainActivity, id: Int) = click(activity.findViewById(id))

        /** Clicks past the buttons' repeat-tap throttle, then lets the app answer. */
        fun click(view: View) {
            // Advancing the main looper clock by a second gets past the buttons' repeat-tap
            // throttle, so taps made in quick succession each register.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            view.performClick()
            // The condition is already true, so this call only gives the app its chance to answer,
            // as the doc comment says.
            TestApp.waitUntil { true }
        }

        /**
         * The dialog is found by its tag in the nav host's child fragment manager. The cast throws
         * if no such dialog is open.
         */
        fun searchDialog(activity: MainActivity) =
            TestApp.navHost(activity).childFragmentManager.findFragmentByTag("LocationSearchFragment") as LocationSearchFragment

        /** Searches the open search dialog for [name] with the Geocoder answering one place, and picks it. */
        fun pickPlace(activity: MainActivity, name: String, lat: Double, lon: Double) {
            val dialog = searchDialog(activity)
            // The Geocoder shadow answers lookups with this single address, so the results list
            // ends up with exactly one row.
            shadowOf(dialog.geocoder).setFromLocation(listOf(Address(Locale.US).apply {
                locality = name; adminArea = "Region"; countryName = "Land"; latitude = lat; longitude = lon
            }))
            dialog.requireView().findViewById<EditText>(R.id.searchEditText).setText(name)
            click(dialog.requireView().findViewById(R.id.searchButton))
            val list = dialog.requireView().findViewById<ListView>(R.id.resultsListView)
            TestApp.waitUntil { list.adapter.count == 1 }
            // The row is clicked by position 0, with no view and an id of 0 passed.
            list.performItemClick(null, 0, 0)
            TestApp.waitUntil { true }
        }
    }
}
