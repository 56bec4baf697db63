package com.renredex.funnyweather.iap

import androidx.annotation.ColorRes
import androidx.annotation.LayoutRes
import com.renredex.funnyweather.R

/**
 * The paywall layouts the remote config can pick by "layoutId"; each holds a ProductRadioView
 * `productView`. [cancelIconColor] keeps the close button visible on the layout's background.
 */
enum class PaywallLayoutVariant(
    val id: String,
    @LayoutRes val layout: Int,
    @ColorRes val cancelIconColor: Int
) {
    DARK("dark", R.layout.paywall_variant_dark, R.color.iap_cancel_icon_light),
    LIGHT("light", R.layout.paywall_variant_light, R.color.iap_cancel_icon_dark);

    companion object {
        /** An unknown or missing id gives the first variant. */
        fun fromId(id: String?): PaywallLayoutVariant = values().firstOrNull { it.id == id } ?: DARK
    }
}
