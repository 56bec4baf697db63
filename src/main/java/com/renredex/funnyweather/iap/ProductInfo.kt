package com.renredex.funnyweather.iap

import com.android.billingclient.api.ProductDetails

/**
 * A product from billing with the paywall's offer for it (null for one-time products).
 */
data class ProductInfo(val details: ProductDetails, val offerId: String?)
