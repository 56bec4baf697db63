package com.renredex.paywall

/**
 * The backend's paywall as sent; any field may be missing.
 */
data class GetPaywallResponse(
    val id: String?,
    val config: GetPaywallRemoteConfig?,
    val products: List<GetPaywallProduct>?
)

/**
 * [userDefined] is a JSON object written as a string.
 */
data class GetPaywallRemoteConfig(
    val userDefined: String?,
    val products: List<GetPaywallProduct>?
)

/**
 * [type] is a [ProductType] id.
 */
data class GetPaywallProduct(
    val id: String?,
    val type: String?,
    val offerId: String?
)
