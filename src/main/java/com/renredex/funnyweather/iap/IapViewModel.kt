/*
 * Runs the in-app purchase screen and publishes each outcome as an IapViewState through LiveData.
 * load fetches the paywall and product info, picks a layout variant and stores the PaywallService;
 * until load has run, purchase and cancel events are not recorded. launchBillingFlow and
 * restorePurchases both check for past purchases first. Any owned or acknowledged purchase grants
 * entitlements: the purchase flag is written to user prefs and ads are disabled. Each action runs
 * in viewModelScope, and the failures it catches are logged and turned into the Error state.
 */
package com.renredex.funnyweather.iap

import android.app.Activity
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.renredex.ads.Ads
import com.renredex.funnyweather.analytics.Analytics
import com.renredex.funnyweather.iap.paywall.IapService
import com.renredex.funnyweather.preferences.UserPrefsRepository
import com.renredex.iap.BillingError
import com.renredex.iap.BillingFlowResponse
import com.renredex.paywall.EventType
import com.renredex.paywall.PaywallService
import kotlinx.coroutines.launch

class IapViewModel(
    private val userPrefsRepository: UserPrefsRepository,
    private val ads: Ads,
    private val iapService: IapService,
) : ViewModel() {

    companion object {
        const val TAG = "IapViewModel"
    }

    // Set by load(); paywall events are skipped until then.
    private var paywallService: PaywallService? = null

    /**
     * Only this class writes the mutable state; views observe the read-only viewState.
     */
    private val _viewState = MutableLiveData<IapViewState>()
    val viewState: LiveData<IapViewState>
        get() = _viewState

    fun load(paywallService: PaywallService) {
        this.paywallService = paywallService
        // Loading is set before the coroutine starts, so observers see it before any fetch result
        // arrives.
        _viewState.value = IapViewState.Loading

        viewModelScope.launch {
            try {
                val paywall = paywallService.get()
                val productInfo = iapService.getProductInfo()
                // The remote config entry "layoutId" is used only when it is a String; a missing
                // or non-String value passes null to fromId.
                val variant: PaywallLayoutVariant =
                    PaywallLayoutVariant.fromId(
                        paywall.remoteConfig.userDefined["layoutId"] as? String
                    )

                _viewState.value = IapViewState.Loaded(
                    variant = variant,
                    products = productInfo,
                )
            } catch (e: Error) {
                Analytics.log(TAG, "Error loading product details", e)
                _viewState.value = IapViewState.Error
            }
        }
    }

    fun launchBillingFlow(activity: Activity, product: ProductInfo) {
        viewModelScope.launch {
            try {
                // If a purchase already exists, the billing flow is skipped, entitlements are
                // granted and the restore success state is shown instead.
                if (iapService.checkForPastPurchases()) {
                    _viewState.value = handleItemOwned()
                    return@launch
                }

                val billingFlowResponse = iapService.iap.launchBillingFlow(
                    activity = activity,
                    productDetails = listOf(product.details),
                    offerId = product.offerId
                )

                // Each billing response maps to one view state: a cancel records an event, while
                // an already-owned item or a successful purchase grants entitlements.
                val newViewState = when (billingFlowResponse) {
                    is BillingFlowResponse.Error -> throw Error("This should never be reached")
                    BillingFlowResponse.UserCanceled -> handleUserCanceled(product)
                    BillingFlowResponse.ItemAlreadyOwned -> handleItemOwned()
                    is BillingFlowResponse.PurchaseSuccess ->
                        handlePurchaseSuccess(product, billingFlowResponse)
                }
                _viewState.value = newViewState
            } catch (e: BillingError) {
                Analytics.log(TAG, "Error in billing flow", e)
                _viewState.value = IapViewState.Error
            }
        }
    }

    fun restorePurchases() {
        viewModelScope.launch {
            try {
                val hasPreviousPurchases = iapService.checkForPastPurchases()
                // When no past purchase is found, the result is RestorePurchaseSuccess with
                // purchaseFound false rather than Error.
                _viewState.value = if (hasPreviousPurchases) {
                    handleItemOwned()
                } else {
                    IapViewState.RestorePurchaseSuccess(purchaseFound = false)
                }
            } catch (e: BillingError) {
                Analytics.log(TAG, "Failed to restore purchases", e)
                _viewState.value = IapViewState.Error
            }
        }
    }

    private suspend fun handlePurchaseSuccess(
        product: ProductInfo,
        billingFlowResponse: BillingFlowResponse.PurchaseSuccess
    ): IapViewState {
        // Only the first purchase in the response is acknowledged; first() throws if the list is
        // empty.
        val purchase = billingFlowResponse.purchases.first()
        val result = iapService.iap.acknowledgePurchase(purchase)
        // A false acknowledgement is treated as pending and logged, and no entitlements are
        // granted in that case.
        return if (result) {
            // The event is skipped when load has not yet set paywallService.
            paywallService?.recordEvent(EventType.Purchase(product.details.productId))
            grantIapEntitlements()
            IapViewState.Purchased
        } else {
            Analytics.log(TAG, "Purchase is pending", Error("Purchase pending"))
            IapViewState.Pending
        }
    }

    private suspend fun handleItemOwned(): IapViewState {
        grantIapEntitlements()
        return IapViewState.RestorePurchaseSuccess(purchaseFound = true)
    }

    private suspend fun handleUserCanceled(product: ProductInfo): IapViewState {
        paywallService?.recordEvent(EventType.PurchaseCancel(product.details.productId))
        return IapViewState.Canceled
    }

    private suspend fun grantIapEntitlements() {
        // The prefs flag is written before ads are disabled, and both run for every restore, owned
        // item or acknowledged purchase.
        userPrefsRepository.updateIapPurchased(true)
        ads.disableAds()
    }

}
