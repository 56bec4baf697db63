/*
 * Wraps one Play Billing client in suspend functions for connecting, querying products and
 * purchases, launching purchases and acknowledging them. The client's purchase listener turns each
 * update into a BillingFlowResponse and pushes it onto a shared flow, and launchBillingFlow
 * suspends on that flow to get the outcome of the flow it started. A state flow tracks the
 * connection: connect skips setup while it reads CONNECTED, and any call that fails with
 * ServiceDisconnected sets it back to disconnected so the next connect sets up again. Failed
 * response codes are mapped through BillingError.fromCode and thrown.
 */
package com.renredex.iap

import android.app.Activity
import android.content.Context
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PendingPurchasesParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.PurchasesResult
import com.android.billingclient.api.PurchasesUpdatedListener
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.android.billingclient.api.acknowledgePurchase
import com.android.billingclient.api.queryProductDetails
import com.android.billingclient.api.queryPurchasesAsync
import kotlin.coroutines.resume
import kotlin.coroutines.suspendCoroutine
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withContext

/**
 * The context is used only to build the billing client below.
 */
@Suppress("MemberVisibilityCanBePrivate", "CanBeParameter")
class Iap(context: Context) {

    /**
     * The order of branches matters: an OK code with a null purchase list matches none of the
     * first three branches and becomes Error(BillingError.fromCode(OK)).
     */
    private val purchasesUpdatedListener = PurchasesUpdatedListener { billingResult: BillingResult, purchases: List<Purchase>? ->
        val billingFlowResponse: BillingFlowResponse =
            when {
                billingResult.responseCode == BillingClient.BillingResponseCode.OK && purchases != null -> {
                    BillingFlowResponse.PurchaseSuccess(purchases)
                }

                billingResult.responseCode == BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED -> {
                    BillingFlowResponse.ItemAlreadyOwned
                }

                billingResult.responseCode == BillingClient.BillingResponseCode.USER_CANCELED -> {
                    BillingFlowResponse.UserCanceled
                }

                else -> {
                    BillingFlowResponse.Error(BillingError.fromCode(billingResult.responseCode))
                }
            }
        // The shared flow has no replay, so if no collector is waiting in launchBillingFlow at
        // this moment, the value is not kept for a later one.
        this.billingFlowResponse.tryEmit(billingFlowResponse)
    }

    /**
     * Pending one-time purchases are delivered, so callers can receive purchases that are not yet
     * PURCHASED, which acknowledgePurchase answers with false.
     */
    private val billingClient = BillingClient.newBuilder(context)
        .setListener(purchasesUpdatedListener)
        .enablePendingPurchases(
            PendingPurchasesParams.newBuilder().enableOneTimeProducts().build()
        )
        .build()

    /**
     * Starting as disconnected makes the first connect call run the client setup.
     */
    private val billingConnectionState =
        MutableStateFlow(BillingConnectionStateEvent.disconnected())

    /**
     * The single extra buffer slot lets tryEmit from the listener succeed without suspending when
     * one collector is slow.
     */
    private val billingFlowResponse = MutableSharedFlow<BillingFlowResponse>(extraBufferCapacity = 1)

    companion object {
        private var INSTANCE: Iap? = null

        // The first check skips locking once an instance exists, and the second check inside the
        // lock stops two concurrent first calls from both building one. The context of any call
        // after the first is ignored.
        fun getInstance(context: Context): Iap {
            INSTANCE?.let { return it }
            return synchronized(this) {
                INSTANCE?.let { return it }
                Iap(context).also { INSTANCE = it }
            }
        }
    }

    /** Start a connection to Google Play */
    suspend fun connect(): BillingConnectionStateEvent {
        if (billingConnectionState.value.state == BillingConnectionState.CONNECTED)
            return BillingConnectionStateEvent.connected()

        // The continuation is resumed only from onBillingSetupFinished; a disconnect callback just
        // updates the state flow. If setup never finishes, this call stays suspended.
        return suspendCoroutine { continuation ->
            billingClient.startConnection(object : BillingClientStateListener {
                override fun onBillingSetupFinished(result: BillingResult) {
                    val connectionStateEvent =
                        when (result.responseCode) {
                            BillingClient.BillingResponseCode.OK -> {
                                BillingConnectionStateEvent.connected()
                            }

                            else -> {
                                BillingConnectionStateEvent.error(
                                    result.responseCode
                                )
                            }
                        }
                    // On a MutableStateFlow, tryEmit always succeeds and replaces the current
                    // value, so later connect calls see this result.
                    billingConnectionState.tryEmit(connectionStateEvent)
                    continuation.resume(connectionStateEvent)
                }

                override fun onBillingServiceDisconnected() {
                    billingConnectionState.tryEmit(BillingConnectionStateEvent.disconnected())
                }
            })
        }
    }

    suspend fun queryProductDetails(productDetailsParams: QueryProductDetailsParams): List<ProductDetails> {
        // Runs the query off the caller's thread. It throws a BillingError on any non-OK code
        // instead of returning an empty list.
        return withContext(Dispatchers.IO) {
            val productDetailsResult = billingClient.queryProductDetails(productDetailsParams)
            if (productDetailsResult.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
                val error = BillingError.fromCode(productDetailsResult.billingResult.responseCode)
                // Only a service disconnect resets the connection state; other errors leave it as
                // is.
                if (error == BillingError.ServiceDisconnected) {
                    billingConnectionState.tryEmit(BillingConnectionStateEvent.disconnected())
                }
                throw error
            } else {
                // A null product list on success is returned as an empty list.
                return@withContext productDetailsResult.productDetailsList ?: listOf()
            }
        }
    }

    /**
     * Queries the user's purchases of the given product type.
     *
     * After a successful first query the purchases are queried again and that second result is
     * returned.
     */
    suspend fun queryPurchases(productType: String): PurchasesResult {
        val params = QueryPurchasesParams.newBuilder()
            .setProductType(productType)
            .build()

        val result = billingClient.queryPurchasesAsync(params)
        if (result.billingResult.responseCode != BillingClient.BillingResponseCode.OK) {
            val error = BillingError.fromCode(result.billingResult.responseCode)
            if (error == BillingError.ServiceDisconnected) {
                billingConnectionState.tryEmit(BillingConnectionStateEvent.disconnected())
            }
            throw error
        } else {
            // The second query's result is returned without checking its response code, so callers
            // still need to check billingResult on the returned value.
            return billingClient.queryPurchasesAsync(params)
        }
    }

    /**
     * Launch the billing flow for the given products.
     *
     * For subscriptions, the offer token of the offer matching [offerId] is used if one is found.
     */
    @Throws
    suspend fun launchBillingFlow(
        activity: Activity,
        productDetails: List<ProductDetails>,
        offerId: String? = null
    ): BillingFlowResponse {

        // One ProductDetailsParams is built per product, in the order given.
        val productParams = productDetails.map { product ->
            BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(product)
                .apply {
                    if (product.productType == BillingClient.ProductType.SUBS) {
                        // Picks the first offer whose offerId equals offerId; with the default
                        // null it matches the first offer whose offerId is also null. If nothing
                        // matches, no offer token is set.
                        val offerDetails = product.subscriptionOfferDetails?.firstOrNull {
                            it.offerId == offerId
                        }
                        offerDetails?.offerToken?.let { setOfferToken(it) }
                    }
                }
                .build()

        }

        val flowParams = BillingFlowParams.newBuilder()
            .setProductDetailsParamsList(productParams)
            .build()
        val result = billingClient.launchBillingFlow(
            activity,
            flowParams
        )

        // A launch that fails to start is thrown right away, before waiting for the listener.
        if (result.responseCode != BillingClient.BillingResponseCode.OK) {
            val error = BillingError.fromCode(result.responseCode)
            if (error == BillingError.ServiceDisconnected) {
                billingConnectionState.tryEmit(BillingConnectionStateEvent.disconnected())
            }
            throw error
        }

        // Suspends until the listener emits its next response, which is expected to belong to the
        // flow just launched. Since the flow has no replay, only responses emitted after
        // collection starts are seen.
        val flowResponse = billingFlowResponse.first()

        // Listener errors are thrown, so callers only get PurchaseSuccess, ItemAlreadyOwned or
        // UserCanceled back.
        if (flowResponse is BillingFlowResponse.Error) {
            throw flowResponse.error
        } else {
            return flowResponse
        }
    }

    /**
     * Acknowledge a purchase.
     *
     * Returns true if the purchase is or becomes acknowledged, false if it is not yet purchased.
     */
    suspend fun acknowledgePurchase(purchase: Purchase): Boolean {
        // An acknowledged purchase returns true before its state is checked; a pending one returns
        // false without contacting the service.
        if (purchase.isAcknowledged)
            return true
        else if (purchase.purchaseState != Purchase.PurchaseState.PURCHASED)
            return false
        else {
            val acknowledgePurchaseParams = AcknowledgePurchaseParams
                .newBuilder()
                .setPurchaseToken(purchase.purchaseToken)
                .build()

            // The acknowledge call is moved onto the IO dispatcher like the product query.
            val result = withContext(Dispatchers.IO) {
                billingClient.acknowledgePurchase(acknowledgePurchaseParams)
            }

            // A non-OK result is thrown, not returned as false, so false only ever means the
            // purchase is not yet PURCHASED.
            if (result.responseCode != BillingClient.BillingResponseCode.OK) {
                val error = BillingError.fromCode(result.responseCode)
                if (error == BillingError.ServiceDisconnected) {
                    billingConnectionState.tryEmit(BillingConnectionStateEvent.disconnected())
                }
                throw error
            } else {
                return true
            }
        }
    }
}
