/*
 * Renders one purchasable product as a selectable card by inflating one of two layouts into itself
 * and filling its text views from the product's billing details. Each property setter pushes its
 * value into the current child views. showView rebuilds those children and re-applies the stored
 * selection, badge and product, so switching layouts keeps what was shown. The constructor
 * inflates the vertical layout first, which the lateinit view fields need before any setter
 * touches them.
 */
package com.renredex.funnyweather.iap.paywall.product

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.billingclient.api.ProductDetails
import com.renredex.funnyweather.R
import com.renredex.funnyweather.iap.ProductInfo
import com.renredex.funnyweather.iap.paywall.ProductUtils

// Displays a single product as a radio button, along with associated details and the best offer badge
class ProductRadioItemView : ConstraintLayout {
    private lateinit var container: View
    private lateinit var bestOfferTextView: TextView
    private lateinit var durationTextView: TextView
    private lateinit var priceTextView: TextView
    private lateinit var trialTextView: TextView
    private lateinit var pricePerMonthTextView: TextView

    /**
     * Changing this re-inflates the whole layout, so the text views are replaced and refilled
     * rather than restyled.
     */
    var horizontal: Boolean = false
        set(value) {
            field = value
            showView(value)
        }

    var bestOffer: Boolean = false
        set(value) {
            field = value
            // INVISIBLE rather than GONE means the badge keeps its space even when it is hidden.
            bestOfferTextView.visibility =
                    if (value) View.VISIBLE else View.INVISIBLE
        }

    /**
     * Only the subscription offer whose offerId equals the product's is shown, and if none
     * matches, the subscription fields keep their previous text. One-time purchase details, when
     * present, are rendered after any subscription info.
     */
    var product: ProductInfo? = null
        set(value) {
            field = value
            value?.let { product ->
                product.details.subscriptionOfferDetails
                        ?.firstOrNull { it.offerId == product.offerId }
                        ?.apply { displaySubscriptionInfo(this) }
                product.details.oneTimePurchaseOfferDetails
                        ?.apply { displayOneTimeInfo(this) }
            }
        }

    var itemSelected: Boolean = false
        set(value) {
            field = value
            container.setBackgroundResource(
                if (value) R.drawable.product_view_selected_background else
                    R.drawable.product_view_background
            )
        }

    var itemClickedListener: ((ProductRadioItemView) -> Unit)? = null

    /**
     * Property initializers have already run at this point, so this inflates the vertical layout
     * with no selection, no badge and no product.
     */
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        showView(horizontal)
    }

    private fun showView(horizontal: Boolean) {
        // Drops the previously inflated children so that a layout switch does not leave two
        // copies.
        removeAllViews()

        val resourceId = if (horizontal) {
            R.layout.product_view_horizontal
        } else {
            R.layout.product_view
        }

        // With this view passed as root, inflate attaches the layout and returns this view, so the
        // lookups and click setup below apply to the item itself.
        inflate(context, resourceId, this).apply {
            container = findViewById<View>(R.id.container).apply {
                setBackgroundResource(
                    if (itemSelected) R.drawable.product_view_selected_background else
                            R.drawable.product_view_background
                )
            }
            isClickable = true
            // The whole card is the click target, and it only reports to the listener; selection
            // state is set by whoever owns the listener.
            setOnClickListener { itemClickedListener?.invoke(this@ProductRadioItemView) }
            bestOfferTextView = findViewById(R.id.bestOfferTextView)
            bestOfferTextView.visibility =
                if (bestOffer) { View.VISIBLE } else {
                    View.INVISIBLE }
            durationTextView = findViewById(R.id.durationTextView)
            priceTextView = findViewById(R.id.priceTextView)
            trialTextView = findViewById(R.id.trialTextView)
            pricePerMonthTextView = findViewById(R.id.pricePerMonthTextView)
            // The self-assignment runs the product setter again so that the freshly inflated text
            // views are filled from the stored product.
            product = product
        }
    }

    private fun displaySubscriptionInfo(offer: ProductDetails.SubscriptionOfferDetails) {
        displayDuration(offer)
        displayPriceInfo(offer)
        displayTrialInfo(offer)
        displayPricePerMonthInfo(offer)
    }

    private fun displayOneTimeInfo(offer: ProductDetails.OneTimePurchaseOfferDetails) {
        // The lifetime label is upper-cased only in the vertical layout.
        durationTextView.text = context.getString(R.string.product_view_duration_lifetime)
            .let {
                if (horizontal) { it } else { it.uppercase() }
            }
        priceTextView.text = offer.formattedPrice
        trialTextView.apply {
            // The trial line is reused to carry the one-time purchase note, and the per-month line
            // is hidden but keeps its space.
            text = context.getString(R.string.iap_product_view_otp)
            visibility = View.VISIBLE
        }
        pricePerMonthTextView.visibility = View.INVISIBLE
    }

    private fun displayDuration(offer: ProductDetails.SubscriptionOfferDetails) {
        // The last pricing phase is taken as the recurring price, after any trial or introductory
        // phases; an empty phase list would throw here.
        offer
            .pricingPhases
            .run { pricingPhaseList.last() }
            .run { ProductUtils.periodToLyString(billingPeriod, horizontal) }
            .apply { durationTextView.text = this }
    }

    private fun displayPriceInfo(offer: ProductDetails.SubscriptionOfferDetails) {
        val phase = offer.pricingPhases.pricingPhaseList.last()
        priceTextView.text = context.getString(
            R.string.iap_product_view_price,
            phase.formattedPrice,
            ProductUtils.periodToShortString(phase.billingPeriod))
    }

    private fun displayPricePerMonthInfo(offer: ProductDetails.SubscriptionOfferDetails) {
        val phase = offer.pricingPhases.pricingPhaseList.last()
        pricePerMonthTextView.text = context.getString(R.string.iap_product_view_price_per_month,
            ProductUtils.getPricePerMonthString(phase))
    }

    private fun displayTrialInfo(offer: ProductDetails.SubscriptionOfferDetails) {
        // When ProductUtils reports a free trial, the trial is read from the first pricing phase,
        // and its billing period is formatted twice for the trial string.
        if (!ProductUtils.hasFreeTrial(offer)) {
            trialTextView.visibility = View.INVISIBLE
        } else {
            offer.pricingPhases.pricingPhaseList
                .first()
                .apply {
                    trialTextView.visibility = View.VISIBLE
                    trialTextView.text = trialTextView.context.getString(
                        R.string.iap_product_view_trial,
                        ProductUtils.periodToDuration(billingPeriod),
                        ProductUtils.periodToString(billingPeriod))
                }
        }
    }
}
