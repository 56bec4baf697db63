package com.renredex.iap

enum class BillingConnectionState {
    CONNECTED,
    DISCONNECTED,
    ERROR
}

/**
 * The state of the connection to Google Play; [responseCode] is set for [BillingConnectionState.ERROR].
 */
data class BillingConnectionStateEvent(
    val state: BillingConnectionState,
    val responseCode: Int? = null
) {
    companion object {
        fun connected() = BillingConnectionStateEvent(BillingConnectionState.CONNECTED)

        fun disconnected() = BillingConnectionStateEvent(BillingConnectionState.DISCONNECTED)

        fun error(responseCode: Int) =
            BillingConnectionStateEvent(BillingConnectionState.ERROR, responseCode)
    }
}
