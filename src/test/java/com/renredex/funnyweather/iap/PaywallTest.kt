/*
 * Opens MainActivity and checks the paywall from both of its entry points: what the user sees,
 * which events the test backend records and whether the purchase is stored. start saves Paris as
 * the selected place and writes the paywall user id, which picks the layout variant. It also marks
 * either a finished onboarding or an earlier run, then launches the activity. Without
 * BillingDouble.install no billing client answers, so the first test sees the unavailable toast.
 * The other tests install the fake before start, so its listener is wired to the Iap instance the
 * app then uses.
 */
package com.renredex.funnyweather.iap

import android.app.Application
import android.content.Context
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.view.ViewGroup
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.*
import com.renredex.funnyweather.TestApp.shownTexts
import com.renredex.funnyweather.TestApp.waitUntil
import com.renredex.funnyweather.iap.BillingDouble.Companion.purchase
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.preferences.UserPrefsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.*
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** The paywall from its entries, against the backend stand-in; billing finds no store here. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity

    /**
     * Clears Iap and PaywallService before each test, so both install and the app get a fresh Iap
     * for this test's Application.
     */
    @Before
    fun fresh() = BillingDouble.resetSingletons()

    /** The backend picks the variant by user id: "dark", "dark-1" get the dark one, "light1" the light. */
    private fun start(user: String, atOnboardingEnd: Boolean = true) {
        val paris = Location("Paris", 48.85, 2.35)
        runBlocking { LocationRepository(app).apply { save(paris); setSelectedLocation(paris) } }
        app.getSharedPreferences("paywall", Context.MODE_PRIVATE).edit().putString("user_id", user).commit()
        // onboarding/completed brings the paywall up at the end of onboarding. main/run_before_3
        // marks a returning user, who lands on the weather screen and reaches the paywall through
        // its upgrade button.
        if (atOnboardingEnd) prefs("onboarding", "completed") else prefs("main", "run_before_3")
        activity = TestApp.open(MainActivity::class.java).get()
    }

    private fun prefs(file: String, key: String) = app.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, true).commit()
    private fun destination() = TestApp.navHost(activity).navController.currentDestination?.id
    private fun texts() = shownTexts(activity.window.decorView)
    private fun events(user: String) = TestApp.backend.paywallEvents(user)
    private fun purchased() = runBlocking { UserPrefsRepository(app).get().iapPurchased }
    /**
     * Looks up the view inside upgradeView, because the weather screen also has a view with the id
     * upgradeButton.
     */
    private fun click(id: Int) = activity.findViewById<View>(R.id.upgradeView).findViewById<View>(id).performClick()
    /**
     * Polls until the most recent toast shows exactly the given string.
     */
    private fun waitToast(res: Int) = waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(res) }

    @Test
    fun withoutStoreShowsUnavailableGrantsNothingAndClosesToWeather() {
        start("dark")
        waitToast(R.string.iap_service_unavailable_toast_text)
        // Only the impression reaches the backend, because no purchase flow can start without a
        // store.
        waitUntil { events("dark") == listOf("impression") }
        activity.findViewById<View>(R.id.cancelButton).performClick()
        waitUntil { destination() == R.id.weatherFragment }
        assertFalse(purchased())
    }

    @Test
    fun purchaseFromWeatherUpgradeButtonGrantsUpgradeAndGoesBack() {
        // Set before start, so the flow's posted callback reports a yearly purchase.
        BillingDouble.install(app).purchase = purchase("funnyweather_upgrade_yearly")
        start("dark-1", atOnboardingEnd = false)
        waitUntil { activity.findViewById<View>(R.id.upgradeButton)?.isShown == true }
        activity.findViewById<View>(R.id.upgradeButton).performClick()
        // Dark variant, three products: the middle one is chosen.
        waitUntil { texts().containsAll(listOf("MONTHLY", "YEARLY", "LIFETIME")) }
        // Buys the middle product, which is preselected, without picking one first.
        click(R.id.upgradeButton)
        waitToast(R.string.iap_purchase_success_toast_text)
        assertTrue(purchased())
        waitUntil { destination() == R.id.weatherFragment }
        // Each event is its own request: they may reach the backend in any order.
        waitUntil { events("dark-1").size == 3 }
        assertEquals(setOf("impression", "purchase_flow_start:funnyweather_upgrade_yearly",
            "purchase:funnyweather_upgrade_yearly"), events("dark-1").toSet())
        // Paid: no upgrade offered.
        waitUntil { texts().contains("Paris") }
        // After the purchase, the weather screen no longer shows its upgrade button.
        assertFalse(activity.findViewById<View>(R.id.upgradeButton)?.isShown == true)
    }

    @Test
    fun pickCancelAndRestoreBranches() {
        val billing = BillingDouble.install(app)
        start("light1")
        // Light variant, two products: the second is chosen, the user picks the first and cancels.
        waitUntil { texts().containsAll(listOf("Yearly", "Lifetime")) }
        val products = activity.findViewById<ViewGroup>(R.id.productView)
        assertEquals(app.getColor(R.color.iap_variant_light_background), (products.background as ColorDrawable).color)
        // Picks the first product, yearly, instead of the preselected lifetime one. No purchase is
        // set, so the flow ends as cancelled.
        products.getChildAt(0).performClick()
        click(R.id.upgradeButton)
        // Three events arrive: the impression, the flow start and the cancel.
        waitUntil { events("light1").size == 3 }
        assertTrue(events("light1").contains("purchase_cancel:funnyweather_upgrade_yearly"))

        // Nothing owned, or only a product this paywall lacks: nothing restored.
        for (owned in listOf(null, purchase("other_app_product", true))) {
            // The first pass adds nothing. The second adds an acknowledged purchase of a product
            // this paywall does not sell.
            owned?.let { billing.owned += it }
            // Clears the last toast, so each wait needs a new toast from this restore.
            ShadowToast.reset()
            click(R.id.restorePurchasesButton)
            waitToast(R.string.iap_restored_purchases_none_toast_text)
        }
        // A restore that finds nothing keeps the paywall open.
        assertEquals(R.id.iapFragment, destination())
        assertFalse(purchased())

        // Owning the lifetime product makes the restore succeed, and the paywall closes to the
        // weather screen.
        billing.owned += purchase("funnyweather_upgrade_lifetime", true)
        click(R.id.restorePurchasesButton)
        waitToast(R.string.iap_restored_purchases_toast_text)
        assertTrue(purchased())
        waitUntil { destination() == R.id.weatherFragment }
    }
}
