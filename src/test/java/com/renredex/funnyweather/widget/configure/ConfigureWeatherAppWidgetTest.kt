package com.renredex.funnyweather.widget.configure

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppDatabase
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.iap.BillingDouble
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.widget.WeatherAppWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 16: the configuration activity, started as a widget host starts it. */
@RunWith(RobolectricTestRunner::class)
class ConfigureWeatherAppWidgetTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val paris = Location("Paris", 48.85, 2.35)

    @Before
    fun fresh() = BillingDouble.resetSingletons()

    private fun start(widgetId: Int = 1): ConfigureWeatherAppWidget =
        Robolectric.buildActivity(ConfigureWeatherAppWidget::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId))
            .setup().get()

    private fun paid(vararg places: Location) = runBlocking {
        UserPrefsRepository(app).updateIapPurchased(true)
        places.forEach { LocationRepository(app).save(it) }
    }

    @Test
    fun unpaidShowsPaywallAndDismissCancels() {
        val activity = start()
        TestApp.waitUntil { activity.findViewById<View>(R.id.iapFragmentContainer).visibility == View.VISIBLE }
        activity.findViewById<View>(R.id.cancelButton).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun paidCreatesWidgetForSelectedPlace() {
        val london = Location("London", 51.51, -0.13)
        paid(paris, london)
        val widgetId = shadowOf(AppWidgetManager.getInstance(app))
            .createWidget(WeatherAppWidget::class.java, R.layout.weather_app_widget)
        val activity = start(widgetId)
        val list = activity.findViewById<RecyclerView>(R.id.selectableLocationRecyclerView)
        TestApp.waitUntil { TestApp.shownTexts(list) == listOf("Paris", "London") }
        assertEquals(View.GONE, activity.findViewById<View>(R.id.iapFragmentContainer).visibility)
        assertTrue(list.getChildAt(0).findViewById<View>(R.id.selectedImageView).isShown)
        list.getChildAt(1).performClick()
        activity.findViewById<View>(R.id.createWidgetButton).performClick()
        TestApp.waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        val saved = runBlocking { AppDatabase.getInstance(app).widgetDataDao.get(widgetId) }!!
        assertEquals(london, saved.location)
        assertTrue(saved.lastState!!.success)
        val drawn = shadowOf(AppWidgetManager.getInstance(app)).getViewFor(widgetId)
        assertEquals("London", drawn.findViewById<TextView>(R.id.cityTextView).text.toString())
        assertEquals(View.VISIBLE, drawn.findViewById<View>(R.id.weatherLayout).visibility)
    }

    @Test
    fun noPlaceShowsSnackbar() {
        paid()
        val activity = start()
        TestApp.waitUntil { activity.findViewById<View>(R.id.iapFragmentContainer).visibility == View.GONE }
        activity.findViewById<View>(R.id.createWidgetButton).performClick()
        TestApp.waitUntil { TestApp.shownTexts(activity.window.decorView).contains(app.getString(R.string.select_location_error_text)) }
        assertFalse(activity.isFinishing)
    }
}
