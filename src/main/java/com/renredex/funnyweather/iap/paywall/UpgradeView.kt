package com.renredex.funnyweather.iap.paywall

import android.content.Context
import android.util.AttributeSet
import android.widget.Button
import android.widget.LinearLayout
import com.renredex.funnyweather.R
import com.renredex.funnyweather.iap.ProductInfo

/**
 * The paywall's upgrade button, which buys the product last set, and its restore purchases button.
 */
class UpgradeView(context: Context, attrs: AttributeSet?) : LinearLayout(context, attrs) {

    interface UpgradeButtonClickListener {
        fun onUpgradeButtonClicked(productInfo: ProductInfo)
        fun onRestorePurchasesButtonClicked()
    }

    private var listener: UpgradeButtonClickListener? = null
    private var product: ProductInfo? = null

    init {
        orientation = VERTICAL
        inflate(context, R.layout.upgrade_view, this)
        // Without a product set yet, the upgrade button does nothing.
        findViewById<Button>(R.id.upgradeButton).setOnClickListener {
            product?.let { listener?.onUpgradeButtonClicked(it) }
        }
        findViewById<Button>(R.id.restorePurchasesButton).setOnClickListener {
            listener?.onRestorePurchasesButtonClicked()
        }
    }

    fun setListener(listener: UpgradeButtonClickListener) {
        this.listener = listener
    }

    fun setProduct(product: ProductInfo) {
        this.product = product
    }
}
