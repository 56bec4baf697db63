/*
 * Starts ConfigureWeatherAppWidget as a widget host would, with the configure action and a widget
 * id, after storing whether the upgrade is bought and which places are saved. The tests follow the
 * activity's outcomes. Without a purchase the paywall shows and cancelling ends with
 * RESULT_CANCELED, and buying inside it reveals the place list. A paid user who picks a place ends
 * with RESULT_OK, a stored row and a drawn widget, while creating with no place shows an error and
 * stays open. Billing singletons are reset before each test, so a purchase installed by one test
 * does not reach the next.
 */
package com.renredex.funnyweather.widget.configure

import android.app.Activity
import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.*
import com.renredex.funnyweather.TestApp.shownTexts
import com.renredex.funnyweather.TestApp.waitUntil
import com.renredex.funnyweather.iap.BillingDouble
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.funnyweather.widget.WeatherAppWidget
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The configuration activity, started as a widget host starts it. */
@RunWith(RobolectricTestRunner::class)
class ConfigureWeatherAppWidgetTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val paris = Location("Paris", 48.85, 2.35)
    private lateinit var activity: ConfigureWeatherAppWidget

    @Before
    fun fresh() = BillingDouble.resetSingletons()

    private fun start(paid: Boolean, vararg places: Location, widgetId: Int = 1) {
        runBlocking {
            // Written before the activity opens, so it finds the purchase state and places already
            // stored.
            UserPrefsRepository(app).updateIapPurchased(paid)
            places.forEach { LocationRepository(app).save(it) }
        }
        activity = TestApp.open(ConfigureWeatherAppWidget::class.java,
            Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)).get()
    }

    private fun view(id: Int) = activity.findViewById<View>(id)
    private fun paywallShown(shown: Boolean) = waitUntil {
        // Hidden must mean exactly GONE; an INVISIBLE container would not satisfy the wait.
        view(R.id.iapFragmentContainer).visibility == if (shown) View.VISIBLE else View.GONE
    }

    @Test
    fun unpaidShowsPaywallAndDismissCancels() {
        start(paid = false)
        paywallShown(true)
        view(R.id.cancelButton).performClick()
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).resultCode)
    }

    @Test
    fun purchaseInsideShowsPlaces() {
        // The billing double is given a yearly upgrade purchase, so tapping upgrade inside the
        // paywall completes a purchase.
        BillingDouble.install(app).purchase = BillingDouble.purchase("funnyweather_upgrade_yearly")
        start(paid = false, paris)
        waitUntil { view(R.id.upgradeView).isShown }
        view(R.id.upgradeButton).performClick()
        // After the purchase the paywall container is hidden and the place list takes over.
        paywallShown(false)
        waitUntil { shownTexts(view(R.id.selectableLocationRecyclerView)) == listOf("Paris") }
    }

    @Test
    fun paidCreatesWidgetForSelectedPlace() {
        val london = Location("London", 51.51, -0.13)
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        // A widget that exists in the shadow manager, so its drawn views can be checked at the
        // end.
        val widgetId = widgets.createWidget(WeatherAppWidget::class.java, R.layout.weather_app_widget)
        start(paid = true, paris, london, widgetId = widgetId)
        val list = view(R.id.selectableLocationRecyclerView) as RecyclerView
        waitUntil { shownTexts(list) == listOf("Paris", "London") }
        // The first place starts out selected.
        assertTrue(list.getChildAt(0).findViewById<View>(R.id.selectedImageView).isShown)
        // Picking the second row, London, moves the selection away from Paris.
        list.getChildAt(1).performClick()
        view(R.id.createWidgetButton).performClick()
        waitUntil { activity.isFinishing }
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        // 0 is getIntExtra's default when the extra is missing.
        assertEquals(widgetId, shadowOf(activity).resultIntent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0))
        // Read straight from the database; !! fails the test if no row was written.
        val saved = runBlocking { AppDatabase.getInstance(app).widgetDataDao.get(widgetId) }!!
        assertEquals(london, saved.location)
        // The row already holds a successful state, so the widget was filled in before the
        // activity finished.
        assertTrue(saved.lastState!!.success)
        assertEquals("London", widgets.getViewFor(widgetId).findViewById<TextView>(R.id.cityTextView).text.toString())
    }

    @Test
    fun noPlaceShowsSnackbar() {
        start(paid = true)
        paywallShown(false)
        view(R.id.createWidgetButton).performClick()
        // The error text is looked for anywhere in the window, since a snackbar is attached there
        // rather than to the list.
        waitUntil { shownTexts(activity.window.decorView).contains(app.getString(R.string.select_location_error_text)) }
        assertFalse(activity.isFinishing)
    }
}
