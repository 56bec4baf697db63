/*
 * Replaces Play Billing's client inside the app's Iap singleton with an in-process fake. The fake
 * answers at once from fixed product details and from a purchase list the test controls. install
 * gets Iap's own purchases-updated listener by reflection, builds the fake around it and writes
 * the fake into Iap's billingClient field, so purchase results reach the app by the same path as
 * store results. Products are built from JSON through ProductDetails' non-public string
 * constructor. resetSingletons clears the Iap and PaywallService instances, and it has to run
 * before install; otherwise the fake would sit in an instance that was just discarded.
 */
package com.renredex.funnyweather.iap

import android.app.Activity
import android.content.Context
import android.os.Handler
import android.os.Looper
import com.android.billingclient.api.*
import com.renredex.iap.Iap
import com.renredex.paywall.PaywallService

/**
 * Test double of Play Billing (test code only), put into the app's Iap in place of the real client
 * (no store here). It sells [products], owns [owned]; a flow buys [purchase], or is cancelled.
 */
class BillingDouble private constructor(private val listener: PurchasesUpdatedListener) : BillingClient() {
    /** The products of the stand-in's paywall (stubs/backend/.../paywall.json). */
    private val products = listOf(
        subscription("funnyweather_upgrade_monthly", "monthly-trial", "P1M", 2_990_000, "$2.99"),
        subscription("funnyweather_upgrade_yearly", "yearly-trial", "P1Y", 23_990_000, "$23.99"),
        oneTime("funnyweather_upgrade_lifetime", 39_990_000, "$39.99"))
    /**
     * Purchases reported by queryPurchasesAsync. Tests add to it between restore attempts, and
     * each query hands out a copy, so later additions do not change a list already delivered.
     */
    val owned = mutableListOf<Purchase>()
    /**
     * Outcome of the next billing flow. It is read when the posted callback runs, not at launch,
     * so a value set after launchBillingFlow still counts.
     */
    var purchase: Purchase? = null
    /**
     * A single OK result shared by every answer that reports success.
     */
    private val ok = BillingResult.newBuilder().setResponseCode(BillingResponseCode.OK).build()

    /**
     * Calls the listener before returning, so setup completes inside the app's own startConnection
     * call.
     */
    override fun startConnection(l: BillingClientStateListener) = l.onBillingSetupFinished(ok)
    override fun isReady() = true
    override fun getConnectionState() = ConnectionState.CONNECTED
    /**
     * Returns every product, whatever the query asks for.
     */
    override fun queryProductDetailsAsync(p: QueryProductDetailsParams, l: ProductDetailsResponseListener) =
        l.onProductDetailsResponse(ok, products)
    override fun queryPurchasesAsync(p: QueryPurchasesParams, l: PurchasesResponseListener) =
        l.onQueryPurchasesResponse(ok, owned.toList())
    override fun acknowledgePurchase(p: AcknowledgePurchaseParams, l: AcknowledgePurchaseResponseListener) =
        l.onAcknowledgePurchaseResponse(ok)
    /**
     * Returns OK straight away to say the flow has started. The outcome reaches the listener only
     * once the main looper runs the posted block.
     */
    override fun launchBillingFlow(a: Activity, p: BillingFlowParams): BillingResult {
        // The store answers later.
        Handler(Looper.getMainLooper()).post {
            val bought = purchase
            // With no purchase set, USER_CANCELED is reported together with a null purchase list.
            listener.onPurchasesUpdated(
                if (bought != null) ok else BillingResult.newBuilder().setResponseCode(BillingResponseCode.USER_CANCELED).build(),
                bought?.let { listOf(it) })
        }
        return ok
    }
    // Not used by the app.
    override fun isFeatureSupported(f: String) = TODO()
    override fun endConnection() = TODO()
    override fun showAlternativeBillingOnlyInformationDialog(a: Activity, l: AlternativeBillingOnlyInformationDialogListener) = TODO()
    override fun showExternalOfferInformationDialog(a: Activity, l: ExternalOfferInformationDialogListener) = TODO()
    override fun showInAppMessages(a: Activity, p: InAppMessageParams, l: InAppMessageResponseListener) = TODO()
    override fun consumeAsync(p: ConsumeParams, l: ConsumeResponseListener) = TODO()
    override fun createAlternativeBillingOnlyReportingDetailsAsync(l: AlternativeBillingOnlyReportingDetailsListener) = TODO()
    override fun createExternalOfferReportingDetailsAsync(l: ExternalOfferReportingDetailsListener) = TODO()
    override fun getBillingConfigAsync(p: GetBillingConfigParams, l: BillingConfigResponseListener) = TODO()
    override fun isAlternativeBillingOnlyAvailableAsync(l: AlternativeBillingOnlyAvailabilityListener) = TODO()
    override fun isExternalOfferAvailableAsync(l: ExternalOfferAvailabilityListener) = TODO()
    override fun queryPurchaseHistoryAsync(p: QueryPurchaseHistoryParams, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchaseHistoryAsync(t: String, l: PurchaseHistoryResponseListener) = TODO()
    override fun queryPurchasesAsync(t: String, l: PurchasesResponseListener) = TODO()
    override fun querySkuDetailsAsync(p: SkuDetailsParams, l: SkuDetailsResponseListener) = TODO()

    companion object {
        // Opens a declared field of the given class, private ones included. Static fields are then
        // read or written with a null receiver.
        private fun field(owner: Class<*>, name: String) = owner.getDeclaredField(name).apply { isAccessible = true }

        /** Each test makes a new Application: drop the last one's billing and paywall singletons. */
        fun resetSingletons() {
            // Nulling the static INSTANCE fields makes the next getInstance call build new objects
            // bound to the current Application.
            field(Iap::class.java, "INSTANCE").set(null, null)
            field(PaywallService::class.java, "INSTANCE").set(null, null)
        }

        fun install(context: Context): BillingDouble {
            // getInstance creates the singleton if none exists, so within a test install must come
            // after resetSingletons.
            val iap = Iap.getInstance(context)
            return BillingDouble(field(Iap::class.java, "purchasesUpdatedListener").get(iap) as PurchasesUpdatedListener)
                .also { field(Iap::class.java, "billingClient").set(iap, it) }
        }

        /** Billing's own ProductDetails, made by its JSON constructor as the store's answer is. */
        fun productDetails(json: String): ProductDetails =
            ProductDetails::class.java.getDeclaredConstructor(String::class.java)
                .apply { isAccessible = true }.newInstance(json)

        /** A subscription with a free week, then [micros] per [period]. */
        fun subscription(id: String, offerId: String, period: String, micros: Long, price: String) = productDetails(
            """{"productId":"$id","type":"subs","subscriptionOfferDetails":[{"offerId":"$offerId","offerIdToken":"t",
            "pricingPhases":[{"billingPeriod":"P1W","priceAmountMicros":0,"priceCurrencyCode":"USD"},{"billingPeriod":
            "$period","priceAmountMicros":$micros,"priceCurrencyCode":"USD","formattedPrice":"$price"}]}]}""")

        // A one-time product with a single USD price in micros and no offer token.
        fun oneTime(id: String, micros: Long, price: String) = productDetails("""{"productId":"$id","type":"inapp",
            "oneTimePurchaseOfferDetails":{"priceAmountMicros":$micros,"priceCurrencyCode":"USD","formattedPrice":"$price"}}""")

        // A purchase built from JSON with a fixed token and an empty signature. It is
        // unacknowledged unless the test says otherwise.
        fun purchase(product: String, acknowledged: Boolean = false) = Purchase(
            """{"productId":"$product","purchaseState":0,"purchaseToken":"t","acknowledged":$acknowledged}""", "")
    }
}
