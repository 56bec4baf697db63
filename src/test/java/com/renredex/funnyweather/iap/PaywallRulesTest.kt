/*
 * Calls ProductUtils, PaywallLayoutVariant and BillingError directly, with no screen open, on
 * product details built from JSON by BillingDouble. Each test feeds fixed inputs and compares
 * exact outputs. Together they pin the wording of period texts, the per-month rounding, the
 * best-deal choice, the variant fallback and how billing response codes map to error types.
 */
package com.renredex.funnyweather.iap

import com.android.billingclient.api.BillingClient.BillingResponseCode
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.iap.BillingDouble.Companion.oneTime
import com.renredex.funnyweather.iap.BillingDouble.Companion.subscription
import com.renredex.funnyweather.iap.paywall.ProductUtils
import com.renredex.iap.BillingError
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules under the paywall, on billing's own ProductDetails. */
@RunWith(RobolectricTestRunner::class)
class PaywallRulesTest : AppTest() {

    @Test
    fun periodTextsOfSeveralUnits() {
        assertEquals("3 Months", ProductUtils.periodToLyString("P3M", true))
        assertEquals("3 months", ProductUtils.periodToShortString("P3M"))
    }

    @Test
    fun pricePerMonthAndBestDeal() {
        val monthly = ProductInfo(subscription("m", "mo", "P1M", 2_990_000, "$2.99"), "mo")
        val yearly = ProductInfo(subscription("y", "yo", "P1Y", 23_990_000, "$23.99"), "yo")
        val lifetime = ProductInfo(oneTime("l", 39_990_000, "$39.99"), null)
        val yearlyPhase = yearly.details.subscriptionOfferDetails!![0].pricingPhases.pricingPhaseList.last()
        // 23.99 for a year spread over 12 months is about 1.999, which is shown rounded as $2.00.
        assertEquals("$2.00", ProductUtils.getPricePerMonthString(yearlyPhase))
        assertTrue(ProductUtils.hasFreeTrial(yearly.details.subscriptionOfferDetails!![0]))
        // The yearly offer beats both the monthly offer and the one-time product.
        assertSame(yearly, ProductUtils.findBestDeal(listOf(monthly, yearly, lifetime)))
        // Only the offer the paywall names counts; one-time products are never the best deal.
        assertNull(ProductUtils.findBestDeal(listOf(monthly.copy(offerId = "other"), lifetime)))
    }

    @Test
    fun variantChoiceAndBillingErrors() {
        assertEquals(PaywallLayoutVariant.LIGHT, PaywallLayoutVariant.fromId("light"))
        // A missing id falls back to the dark variant.
        assertEquals(PaywallLayoutVariant.DARK, PaywallLayoutVariant.fromId(null))
        assertSame(BillingError.ServiceDisconnected, BillingError.fromCode(BillingResponseCode.SERVICE_DISCONNECTED))
        // A code with no error type of its own keeps its response code inside BillingError.Other.
        assertEquals(BillingResponseCode.BILLING_UNAVAILABLE,
            (BillingError.fromCode(BillingResponseCode.BILLING_UNAVAILABLE) as BillingError.Other).responseCode)
    }
}
