/*
 * The states the paywall screen moves through: loading, the chosen layout with its products, and
 * the outcome of a purchase or restore attempt.
 */
package com.renredex.funnyweather.iap

sealed class IapViewState {
    object Loading : IapViewState()
    data class Loaded(val variant: PaywallLayoutVariant, val products: List<ProductInfo>) : IapViewState()
    object Canceled : IapViewState()
    object Purchased : IapViewState()
    object Pending : IapViewState()
    data class RestorePurchaseSuccess(val purchaseFound: Boolean) : IapViewState()
    object Error : IapViewState()
}
