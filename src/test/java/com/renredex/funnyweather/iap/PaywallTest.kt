package com.renredex.funnyweather.iap

import android.app.Application
import android.view.View
import androidx.navigation.fragment.NavHostFragment
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.MainActivity
import com.renredex.funnyweather.R
import com.renredex.funnyweather.TestApp
import com.renredex.funnyweather.iap.paywall.product.ProductRadioView
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.location.LocationRepository
import com.renredex.funnyweather.preferences.UserPrefsRepository
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 13: the paywall from its entries, against the backend stand-in; billing finds no store here. */
@RunWith(RobolectricTestRunner::class)
class PaywallTest : AppTest() {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: MainActivity

    @Before
    fun fresh() = BillingDouble.resetSingletons()

    /** The backend picks the variant by user id: "dark" gets the dark one, "light1" the light one. */
    private fun start(user: String, atOnboardingEnd: Boolean = true) {
        val paris = Location("Paris", 48.85, 2.35)
        runBlocking { LocationRepository(app).apply { save(paris); setSelectedLocation(paris) } }
        app.getSharedPreferences("paywall", 0).edit().putString("user_id", user).commit()
        if (atOnboardingEnd) app.getSharedPreferences("onboarding", 0).edit().putBoolean("completed", true).commit()
        else app.getSharedPreferences("main", 0).edit().putBoolean("run_before_3", true).commit()
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    private fun destination() = (activity.supportFragmentManager.findFragmentById(R.id.navHostFragment)
            as NavHostFragment).navController.currentDestination?.id

    private fun texts() = TestApp.shownTexts(activity.window.decorView)
    private fun purchased() = runBlocking { UserPrefsRepository(app).get().iapPurchased }
    private fun click(id: Int) = activity.findViewById<View>(R.id.upgradeView).findViewById<View>(id).performClick()
    private fun waitToast(res: Int) = TestApp.waitUntil { ShadowToast.getTextOfLatestToast() == app.getString(res) }

    @Test
    fun withoutStoreShowsUnavailableGrantsNothingAndClosesToWeather() {
        start("dark")
        assertEquals(R.id.iapFragment, destination())
        waitToast(R.string.iap_service_unavailable_toast_text)
        assertTrue(TestApp.backend.paywallEvents("dark").contains("impression"))
        activity.findViewById<View>(R.id.cancelButton).performClick()
        TestApp.waitUntil { destination() == R.id.weatherFragment }
        assertFalse(purchased())
    }

    @Test
    fun purchaseFromWeatherUpgradeButtonGrantsUpgradeAndGoesBack() {
        val billing = BillingDouble.install(app)
        billing.purchase = BillingDouble.purchase("funnyweather_upgrade_yearly")
        start("dark", atOnboardingEnd = false)
        TestApp.waitUntil { activity.findViewById<View>(R.id.upgradeButton)?.isShown == true }
        activity.findViewById<View>(R.id.upgradeButton).performClick()
        // Dark variant: three products side by side, the middle one chosen.
        TestApp.waitUntil { texts().containsAll(listOf("MONTHLY", "YEARLY", "LIFETIME")) }
        assertEquals(3, activity.findViewById<ProductRadioView>(R.id.productView).childCount)
        click(R.id.upgradeButton)
        waitToast(R.string.iap_purchase_success_toast_text)
        assertTrue(purchased())
        TestApp.waitUntil { destination() == R.id.weatherFragment }
        assertEquals(listOf("impression", "purchase_flow_start:funnyweather_upgrade_yearly",
            "purchase:funnyweather_upgrade_yearly"), TestApp.backend.paywallEvents("dark"))
        // Paid: the weather screen offers no upgrade any more.
        TestApp.waitUntil { texts().contains("Paris") }
        assertTrue(activity.findViewById<View>(R.id.upgradeButton)?.isShown != true)
    }

    @Test
    fun pickCancelAndRestoreBranches() {
        val billing = BillingDouble.install(app)
        start("light1")
        // Light variant: two products stacked, the second one chosen; the user picks the first.
        TestApp.waitUntil { texts().containsAll(listOf("Yearly", "Lifetime")) }
        val products = activity.findViewById<ProductRadioView>(R.id.productView)
        assertEquals(2, products.childCount)
        products.getChildAt(0).performClick()
        click(R.id.upgradeButton)
        TestApp.waitUntil { TestApp.backend.paywallEvents("light1").size == 3 }
        assertEquals(listOf("impression", "purchase_flow_start:funnyweather_upgrade_yearly",
            "purchase_cancel:funnyweather_upgrade_yearly"), TestApp.backend.paywallEvents("light1"))

        click(R.id.restorePurchasesButton)
        waitToast(R.string.iap_restored_purchases_none_toast_text)
        assertEquals(R.id.iapFragment, destination())

        // A purchase of a product the paywall does not offer is not restored.
        billing.owned += BillingDouble.purchase("other_app_product", acknowledged = true)
        ShadowToast.reset()
        click(R.id.restorePurchasesButton)
        waitToast(R.string.iap_restored_purchases_none_toast_text)
        assertFalse(purchased())

        billing.owned += BillingDouble.purchase("funnyweather_upgrade_lifetime", acknowledged = true)
        click(R.id.restorePurchasesButton)
        waitToast(R.string.iap_restored_purchases_toast_text)
        assertTrue(purchased())
        TestApp.waitUntil { destination() == R.id.weatherFragment }
    }
}
