/*
 * Lays out a set of product cards as a single-choice group and reports the chosen product.
 * Assigning productDetails rebuilds every card, picks the flex arrangement from the product count,
 * badges the deal returned by ProductUtils.findBestDeal, and preselects the middle card by
 * simulating a click. Every click, real or simulated, goes through onItemClicked, which keeps one
 * card selected and forwards its product to selectedProductListener.
 */
package com.renredex.funnyweather.iap.paywall.product

import android.content.Context
import android.util.AttributeSet
import androidx.core.content.ContextCompat
import com.renredex.funnyweather.R
import com.renredex.funnyweather.iap.ProductInfo
import com.renredex.funnyweather.iap.paywall.ProductUtils
import com.google.android.flexbox.AlignItems
import com.google.android.flexbox.FlexDirection
import com.google.android.flexbox.FlexboxLayout
import com.google.android.flexbox.JustifyContent

// Displays a group of ProductRadioItemView objects, representing different purchase options
class ProductRadioView : FlexboxLayout {
    var productDetails: List<ProductInfo> = emptyList()
        set(value) {
            field = value
            removeAllViews()
            // Exactly two products switch the cards to their horizontal layout, stacked in a
            // column, while three products keep vertical cards in a row.
            val horizontal = value.size == 2
            setupFlexbox(horizontal)
            // With fewer than two products no cards are built, so the group stays empty.
            if (value.size >= 2) {
                val bestDeal = ProductUtils.findBestDeal(value)
                productViews = value.map { productInfo ->
                    ProductRadioItemView(context, null).apply {
                        this.horizontal = horizontal
                        product = productInfo
                        // The badge goes to whichever card's product equals the best deal, so
                        // equal products would each get it.
                        bestOffer = productInfo == bestDeal
                        itemClickedListener = this@ProductRadioView::onItemClicked
                    }
                }
                productViews.forEach { addView(it) }
                // Index size / 2 picks the middle card for 3 products (index 1) and the second
                // card for 2 products (index 1). selectedProductListener must be set before
                // productDetails to hear this initial selection.
                productViews
                    .getOrNull(productViews.size / 2)
                    ?.apply { performClick() }
            }
        }

    var selectedProductListener: ((ProductInfo) -> Unit)? = null
    private var productViews: List<ProductRadioItemView> = emptyList()

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        setupFlexbox(productDetails.size == 2)
    }

    private fun onItemClicked(item: ProductRadioItemView) {
        // Only the clicked card ends up selected, and every other card is cleared.
        productViews.forEach { it.itemSelected = it == item }
        // The product is non-null here because each card gets its product before it is added and
        // clicked.
        selectedProductListener?.invoke(item.product!!)
    }

    private fun setupFlexbox(horizontal: Boolean) {
        // Horizontal cards stack in a column stretched to full width with dividers between them,
        // while vertical cards sit side by side, spaced evenly, with no divider.
        flexDirection =
            if (horizontal) FlexDirection.COLUMN else FlexDirection.ROW
        alignItems =
            if (horizontal) AlignItems.STRETCH else AlignItems.FLEX_START
        justifyContent =
            if (horizontal) JustifyContent.FLEX_START else JustifyContent.SPACE_AROUND
        setShowDivider(
            if (horizontal) SHOW_DIVIDER_MIDDLE else SHOW_DIVIDER_NONE)
        setDividerDrawable(ContextCompat.getDrawable(
            context, R.drawable.product_view_horizontal_divider))
    }

}
