package com.renredex.iap

import com.android.billingclient.api.Purchase

/**
 * How a billing flow ended, as reported to the purchases listener.
 */
sealed class BillingFlowResponse {
    data class PurchaseSuccess(val purchases: List<Purchase>) : BillingFlowResponse()
    object ItemAlreadyOwned : BillingFlowResponse()
    object UserCanceled : BillingFlowResponse()
    data class Error(val error: BillingError) : BillingFlowResponse()
}
