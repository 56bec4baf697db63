package com.renredex.funnyweather.iap.paywall

import com.android.billingclient.api.ProductDetails
import com.renredex.funnyweather.iap.ProductInfo
import java.text.NumberFormat
import java.util.Currency
import java.util.Locale

/**
 * Texts and sums for billing periods, written as ISO 8601 periods such as P1W, P1M, P1Y or P7D.
 */
object ProductUtils {

    private const val DAYS_PER_MONTH = 365.25 / 12

    private data class Period(val count: Int, val unit: Char)

    private fun parse(billingPeriod: String): Period {
        val match = Regex("P(\\d+)([DWMY])").matchEntire(billingPeriod)
            ?: throw IllegalArgumentException("Unsupported billing period $billingPeriod")
        return Period(match.groupValues[1].toInt(), match.groupValues[2][0])
    }

    private fun unitName(unit: Char): String = when (unit) {
        'D' -> "day"
        'W' -> "week"
        'M' -> "month"
        else -> "year"
    }

    private fun months(period: Period): Double = when (period.unit) {
        'D' -> period.count / DAYS_PER_MONTH
        'W' -> period.count * 7 / DAYS_PER_MONTH
        'M' -> period.count.toDouble()
        else -> period.count * 12.0
    }

    /** "Monthly", "Yearly", or "3 Months" for longer counts; upper case unless [horizontal]. */
    fun periodToLyString(billingPeriod: String, horizontal: Boolean): String {
        val period = parse(billingPeriod)
        val text = if (period.count == 1) {
            if (period.unit == 'D') "Daily" else unitName(period.unit).replaceFirstChar { it.uppercase() } + "ly"
        } else {
            "${period.count} " + unitName(period.unit).replaceFirstChar { it.uppercase() } + "s"
        }
        return if (horizontal) text else text.uppercase()
    }

    /** "month", or "3 months" for longer counts, as in "$4.99 / month". */
    fun periodToShortString(billingPeriod: String): String {
        val period = parse(billingPeriod)
        return if (period.count == 1) unitName(period.unit) else "${period.count} ${unitName(period.unit)}s"
    }

    /** The count of a period: "7" for P7D. */
    fun periodToDuration(billingPeriod: String): String = parse(billingPeriod).count.toString()

    /** The unit of a period: "day" for P7D. */
    fun periodToString(billingPeriod: String): String = unitName(parse(billingPeriod).unit)

    /** The phase's price spread over its months, in its currency. */
    fun getPricePerMonthString(phase: ProductDetails.PricingPhase): String {
        val format = NumberFormat.getCurrencyInstance(Locale.getDefault())
        format.currency = Currency.getInstance(phase.priceCurrencyCode)
        return format.format(pricePerMonth(phase))
    }

    /** A trial is a free first pricing phase. */
    fun hasFreeTrial(offer: ProductDetails.SubscriptionOfferDetails): Boolean =
        offer.pricingPhases.pricingPhaseList.firstOrNull()?.priceAmountMicros == 0L

    /** The subscription with the lowest recurring price per month; null when there is none. */
    fun findBestDeal(products: List<ProductInfo>): ProductInfo? =
        products.mapNotNull { product ->
            product.details.subscriptionOfferDetails
                ?.firstOrNull { it.offerId == product.offerId }
                ?.pricingPhases?.pricingPhaseList?.lastOrNull()
                ?.let { product to pricePerMonth(it) }
        }.minByOrNull { it.second }?.first

    private fun pricePerMonth(phase: ProductDetails.PricingPhase): Double =
        phase.priceAmountMicros / 1_000_000.0 / months(parse(phase.billingPeriod))
}
