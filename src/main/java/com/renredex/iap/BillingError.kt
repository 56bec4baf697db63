package com.renredex.iap

import com.android.billingclient.api.BillingClient

/**
 * A failed billing call, thrown by [Iap]. It is an [Error], so callers catching Error see it too.
 */
sealed class BillingError(message: String) : Error(message) {

    /** The connection to Google Play was lost; the next connect() starts a new one. */
    object ServiceDisconnected : BillingError("Billing service disconnected")

    /** Any other response code that is not OK. */
    class Other(val responseCode: Int) : BillingError("Billing response code $responseCode")

    companion object {
        fun fromCode(responseCode: Int): BillingError =
            if (responseCode == BillingClient.BillingResponseCode.SERVICE_DISCONNECTED) {
                ServiceDisconnected
            } else {
                Other(responseCode)
            }
    }
}
