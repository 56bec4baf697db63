package com.renredex.paywall

/**
 * Events sent to the paywall backend; [id] is the event type it receives.
 */
sealed class EventType(val id: String) {

    object Impression : EventType("impression")

    /** An event about one product, sent with the product id. */
    sealed class ProductEvent(id: String, val product: String) : EventType(id)

    class PurchaseFlowStart(product: String) : ProductEvent("purchase_flow_start", product)

    class Purchase(product: String) : ProductEvent("purchase", product)

    class PurchaseCancel(product: String) : ProductEvent("purchase_cancel", product)
}
