/*
 * A compound view that inflates a card layout holding a title text and a value text, and colors
 * them for day or night. Assigning title or value writes it straight into its TextView. Assigning
 * nightMode picks the day or night color resource IDs, stores them in textColorRes and
 * cardBackgroundColorRes, resolves them through ContextCompat and paints both texts and the card.
 * The init block applies the day colors once after inflation, so the view shows day styling until
 * nightMode is assigned.
 */
package com.renredex.funnyweather.weather.detail

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.renredex.funnyweather.R
import com.google.android.material.card.MaterialCardView

class WeatherDetailItemView
constructor(
    context: Context,
    attrs: AttributeSet?
) : ConstraintLayout(context, attrs) {
    private val titleTextView: TextView
    private val valueTextView: TextView
    private val card: MaterialCardView

    // The setter runs on every assignment, even an unchanged one, so assigning false repaints the
    // day colors again.
    var nightMode: Boolean = false
        set(value) {
            field = value
            textColorRes = if (value) R.color.color_details_text_night else R.color.color_details_text_day
            cardBackgroundColorRes = if (value) R.color.color_details_background_card_night else R.color.color_details_background_card_day

            val textColor = ContextCompat.getColor(context, textColorRes)
            val backgroundCardColor = ContextCompat.getColor(context, cardBackgroundColorRes)

            titleTextView.setTextColor(textColor)
            valueTextView.setTextColor(textColor)
            card.setCardBackgroundColor(backgroundCardColor)
        }
    // Only init reads this, and only the nightMode setter overwrites it; assigning it directly
    // does not repaint anything.
    var textColorRes = R.color.color_details_text_day
    var cardBackgroundColorRes = R.color.color_details_background_card_day
    var title: String = ""
        set(value) {
            field = value
            titleTextView.text = value
        }
    var value: String = ""
        set(value) {
            field = value
            valueTextView.text = value
        }

    // Must stay below the textColorRes and cardBackgroundColorRes initializers, which run in
    // declaration order; moved above them, init would read unset resource IDs.
    init {
        // Inflating with this as the root attaches the layout's children to this view, which lets
        // the findViewById calls below find card, title and value.
        inflate(context, R.layout.weather_detail_item, this)

        card = findViewById(R.id.card)
        card.setCardBackgroundColor(ContextCompat.getColor(context, cardBackgroundColorRes))

        titleTextView = findViewById(R.id.titleTextView)
        titleTextView.setTextColor(ContextCompat.getColor(context, textColorRes))

        valueTextView = findViewById(R.id.valueTextView)
        valueTextView.setTextColor(ContextCompat.getColor(context, textColorRes))
    }
}
