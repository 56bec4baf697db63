/*
 * Makes the trip to the configure page and back twice, once for each way back: the page's sorry
 * button and the toolbar's up arrow. Each pass first waits for the weather screen's configure
 * button to be shown again, since the previous pass has just returned there. It then checks the
 * page's text and that going back lands on the weather fragment.
 */
package com.renredex.funnyweather.service.configure

import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.Toolbar
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.location.Location
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The weather screen's configure button opens the page; its button and the up arrow go back. */
@RunWith(RobolectricTestRunner::class)
class ConfigureWeatherServicePageTest : AppTest() {

    @Test
    fun pageOpensFromWeatherScreenAndBothWaysBackReturn() {
        returningUser(Location("Paris", 48.85, 2.35))
        val activity = TestApp.open(MainActivity::class.java).get()
        val nav = TestApp.navHost(activity).navController
        // Lambdas, so each back view is looked up on the page currently shown rather than captured
        // up front. The up arrow has no id here, so it is taken as the toolbar's first ImageButton
        // child.
        val backWays = listOf<() -> View>(
            { activity.findViewById(R.id.buttonWereSorry) },
            { activity.findViewById<Toolbar>(R.id.toolbar).let { t -> (0 until t.childCount).map(t::getChildAt).first { it is ImageButton } } }
        )
        for (back in backWays) {
            TestApp.waitUntil { activity.findViewById<View>(R.id.configureWeatherServiceButton)?.isShown == true }
            activity.findViewById<View>(R.id.configureWeatherServiceButton).performClick()
            TestApp.waitUntil { nav.currentDestination?.id == R.id.configureWeatherServiceFragment }
            assertTrue(TestApp.shownTexts(activity.window.decorView)
                .contains(activity.getString(R.string.configure_weather_service_sorry_text)))
            back().performClick()
            TestApp.waitUntil { nav.currentDestination?.id == R.id.weatherFragment }
        }
    }
}
