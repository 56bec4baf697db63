/*
 * Loads the paywall's product list, asks the billing library for the matching product details and
 * caches them as ProductInfo. preload calls getProductInfo again and again, with growing delays,
 * until the cache is filled. Once the cache is set, getProductInfo just returns it. getProductInfo
 * also records every paywall product id in allProducts, and checkForPastPurchases matches the
 * user's purchases against that list, so it must run first. Errors reported by the paywall service
 * are logged for as long as the scope runs.
 */
package com.renredex.funnyweather.iap.paywall

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.QueryProductDetailsParams
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.iap.ProductInfo
import com.renredex.iap.Iap
import com.renredex.paywall.PaywallService
import com.renredex.paywall.Product
import com.renredex.paywall.ProductType
import kotlin.math.pow
import kotlin.time.Duration
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class IapService(private val paywallService: PaywallService, val iap: Iap) {
    private var productInfo: List<ProductInfo>? = null
    /**
     * Ids of every product on the last fetched paywall; stays empty until getProductInfo has
     * fetched one.
     */
    private var allProducts: List<String> = listOf()
    private var scope: CoroutineScope = MainScope()

    init {
        // Collects paywall errors on the IO dispatcher for the lifetime of the scope, logging each
        // one.
        scope.launch {
            withContext(Dispatchers.IO) {
                paywallService.error.collect { error ->
                    Analytics.log("PaywallService", "Failed to perform paywall action", error)
                }
            }
        }
    }

    suspend fun preload() {
        var retry = 0
        // Loops until getProductInfo has cached a result; the first pass waits zero seconds, then
        // 2, 4, 8 seconds and so on.
        while (productInfo == null) {
            val delay = getRetryDelay(retry)
            try {
                withContext(Dispatchers.IO) {
                    delay(delay)
                }
                getProductInfo()
            } catch (error: Error) {
                Analytics.log("IapService", "Failed to preload iap info. Retrying in $delay", error)
            }

            retry++
        }

    }

    // Exponential backoff: no delay on the first attempt, then 2^retry seconds
    private fun getRetryDelay(retry: Int): Duration {
        if (retry != 0) {
            // For example, retry 3 gives 2.0^3 = 8.0, so an 8 second wait.
            val value = 2.toDouble().pow(retry).toLong()
            return value.toDuration(DurationUnit.SECONDS)
        }

        return 0.toDuration(DurationUnit.SECONDS)
    }

    suspend fun getProductInfo(): List<ProductInfo> {
        productInfo?.let { return it }
        val paywall = paywallService.get()
        // Set before the id check, so the ids are kept even when this call then throws.
        allProducts = paywall.products.map { it.id }
        paywall.id ?: throw Error("Get paywall failed")

        val remoteConfig = paywall.remoteConfig

        // Product details are loaded for the remote config's product list, not for
        // paywall.products.
        val productInfo = loadProductsForVariant(iap, remoteConfig.products)
        this.productInfo = productInfo
        return productInfo
    }

    suspend fun checkForPastPurchases(): Boolean {
        iap.connect()
        val inappPurchases = iap.queryPurchases(BillingClient.ProductType.INAPP)
        val subPurchases = iap.queryPurchases(BillingClient.ProductType.SUBS)
        val allPurchases = inappPurchases.purchasesList + subPurchases.purchasesList
        // Only the first product id of each purchase is compared; while allProducts is still empty
        // this returns false.
        return allPurchases.any { it.products.firstOrNull() in allProducts }
    }

    private suspend fun loadProductsForVariant(
        iapService: Iap, products: List<Product>
    ): List<ProductInfo> {
        if (products.isEmpty()) throw Error("Paywall didn't supply any products")
        iapService.connect()

        val subProducts = queryProducts(products, ProductType.SUBS)
        val inappProducts = queryProducts(products, ProductType.INAPP)

        val allProducts = subProducts + inappProducts
        // Keeps the remote config order, drops any product the billing query did not return and
        // pairs each match with its offer id.
        return products.mapNotNull { product ->
            allProducts.firstOrNull { it.productId == product.id }
                ?.let { ProductInfo(it, product.offerId) }
        }
    }

    private suspend fun queryProducts(
        products: List<Product>, type: ProductType
    ): List<ProductDetails> {
        val params = getFilteredProductParams(products, type)
        // Skips the billing call when no product has this type.
        if (params.isEmpty()) return emptyList()

        val queryParams = QueryProductDetailsParams.newBuilder().setProductList(params).build()

        return iap.queryProductDetails(queryParams)
    }

    private fun getFilteredProductParams(
        products: List<Product>, type: ProductType
    ): List<QueryProductDetailsParams.Product> {
        return products.filter { it.type == type }.map {
            QueryProductDetailsParams.Product.newBuilder().setProductId(it.id)
                .setProductType(getProductType(it.type)).build()
        }
    }

    private fun getProductType(type: ProductType): String {
        return when (type) {
            ProductType.SUBS -> BillingClient.ProductType.SUBS
            ProductType.INAPP -> BillingClient.ProductType.INAPP
        }
    }
}
