package com.renredex.paywall

/**
 * [type] is an [EventType] id; [product] is set for product events.
 */
data class RecordEventRequest(val type: String, val product: String?)
