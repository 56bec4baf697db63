/*
 * Drives the location manager screen through MainActivity for a returning user with Paris and Oslo
 * saved, using OnboardingTest's launch, tap, click, search-dialog and place-picking helpers.
 * openManager waits for the weather screen's manager button, opens the screen, and then waits
 * until either rows or the empty text are shown. rows turns the RecyclerView's laid-out children
 * into name and selected pairs. The tests cover the selected mark, choosing a row, deleting down
 * to an empty list, and adding a place through the search dialog's empty, no-result and error
 * paths.
 */
package com.renredex.funnyweather.location.manager

import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.onboarding.OnboardingTest.Companion.click
import com.renredex.funnyweather.onboarding.OnboardingTest.Companion.destination
import com.renredex.funnyweather.onboarding.OnboardingTest.Companion.launch
import com.renredex.funnyweather.onboarding.OnboardingTest.Companion.pickPlace
import com.renredex.funnyweather.onboarding.OnboardingTest.Companion.searchDialog
import com.renredex.funnyweather.onboarding.OnboardingTest.Companion.tap
import com.renredex.funnyweather.onboarding.OnboardingTest.Companion.waitShown
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The location manager, opened from the weather screen's button. */
@RunWith(RobolectricTestRunner::class)
class LocationManagerTest : AppTest() {
    private val paris = Location("Paris", 48.85, 2.35)
    private val oslo = Location("Oslo", 59.91, 10.75)
    /**
     * Looked up in Koin's global context at each access, not once when the test object is built.
     */
    private val repository get() = GlobalContext.get().get<LocationRepository>()

    @Before
    fun savedPlacesAfterOnboarding() {
        // Saves both places before each test. The list test expects Paris, saved first, to be
        // marked selected.
        returningUser(paris, oslo)
    }

    private fun openManager(activity: MainActivity) {
        TestApp.waitUntil { activity.findViewById<View>(R.id.locationManagerButton)?.isShown == true }
        tap(activity, R.id.locationManagerButton)
        TestApp.waitUntil { destination(activity) == R.id.locationManagerFragment }
        TestApp.waitUntil { rows(activity).isNotEmpty() || activity.findViewById<View>(R.id.noLocationsTextView).isShown }
    }

    /** Each row's name, and whether it is marked selected. */
    private fun rows(activity: MainActivity): List<Pair<String, Boolean>> {
        val list = activity.findViewById<RecyclerView>(R.id.locationRecyclerView)
        // Reads the laid-out children in position order.
        return (0 until list.childCount).map { list.getChildAt(it) }.map {
            it.findViewById<TextView>(R.id.locationNameTextView).text.toString() to
                (it.findViewById<View>(R.id.selectedTextView).visibility == View.VISIBLE)
        }
    }

    @Test
    fun listMarksSelectedAndTapSelectsAndReturnsToWeather() {
        val activity = launch()
        openManager(activity)
        assertEquals(listOf("Paris" to true, "Oslo" to false), rows(activity))
        // Tapping the second row, Oslo, selects it and goes back to the weather screen.
        click(activity.findViewById<RecyclerView>(R.id.locationRecyclerView).getChildAt(1))
        TestApp.waitUntil { destination(activity) == R.id.weatherFragment }
        assertEquals(oslo, runBlocking { repository.getSelectedLocation() })
    }

    @Test
    fun deleteToEmptyThenAddThroughSearchSelectsNewPlace() {
        val activity = launch()
        openManager(activity)
        // Always deletes the row at position 0. One row is left after pass 0 and none after pass
        // 1, which is what 1 - it expects.
        repeat(2) {
            click(activity.findViewById<RecyclerView>(R.id.locationRecyclerView).getChildAt(0)
                .findViewById(R.id.deleteButton))
            waitShown(activity, R.string.snackbar_text_location_deleted)
            TestApp.waitUntil { rows(activity).size == 1 - it }
        }
        assertEquals(emptyList<Location>(), runBlocking { repository.getAll() })
        waitShown(activity, R.string.no_locations_text)

        tap(activity, R.id.addLocationButton)
        val dialogView = searchDialog(activity).requireView()
        val message = dialogView.findViewById<TextView>(R.id.messageTextView)
        // A search with an empty field shows no message.
        click(dialogView.findViewById<View>(R.id.searchButton))
        assertFalse(message.isShown)
        dialogView.findViewById<EditText>(R.id.searchEditText).setText("Nowhere")
        click(dialogView.findViewById<View>(R.id.searchButton))
        TestApp.waitUntil { message.text == activity.getString(R.string.location_search_no_results_text) }
        // An error message set on the dialog's geocoder shadow makes lookups fail, which brings up
        // the error text. It is cleared afterwards so the next search can succeed.
        shadowOf(searchDialog(activity).geocoder).setErrorMessage("offline")
        click(dialogView.findViewById<View>(R.id.searchButton))
        TestApp.waitUntil { message.text == activity.getString(R.string.location_search_error_text) }
        shadowOf(searchDialog(activity).geocoder).setErrorMessage(null)

        pickPlace(activity, "Rome", 41.9, 12.5)
        TestApp.waitUntil { destination(activity) == R.id.weatherFragment }
        // The new place is stored as "Rome, Region, Land" with the picked coordinates, and it
        // becomes the selected place.
        assertEquals(Location("Rome, Region, Land", 41.9, 12.5), runBlocking { repository.getSelectedLocation() })
    }
}
