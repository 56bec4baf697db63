package com.renredex.paywall

/**
 * A paywall as the app uses it. A null [id] marks the fallback returned when loading failed.
 */
data class Paywall(
    val id: String?,
    val remoteConfig: RemoteConfig,
    val products: List<Product>
)

/**
 * The variant's settings: [userDefined] is the parsed user-defined JSON, [products] the ones it
 * offers.
 */
data class RemoteConfig(
    val userDefined: Map<String, Any>,
    val products: List<Product>
)

data class Product(
    val id: String,
    val type: ProductType,
    val offerId: String?
)

/**
 * The ids are those of the Play Billing product types.
 */
enum class ProductType(val id: String) {
    SUBS("subs"),
    INAPP("inapp");

    companion object {
        fun fromId(id: String): ProductType? = values().firstOrNull { it.id == id }
    }
}
