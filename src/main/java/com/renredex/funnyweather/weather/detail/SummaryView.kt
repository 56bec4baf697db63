/*
 * Inflates the summary layout into this view and keeps its card, icon and text. The two setters
 * fill in the content, and nightModeChanged switches the text colour and the card background
 * together so the pair stays readable.
 */
package com.renredex.funnyweather.weather.detail

import android.content.Context
import android.util.AttributeSet
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.google.android.material.card.MaterialCardView
import com.renredex.funnyweather.R

/**
 * The summary card of the details: a condition icon beside the summary text.
 */
class SummaryView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), DayNightReactive {

    private val card: MaterialCardView
    private val iconImageView: ImageView
    private val summaryTextView: TextView

    /**
     * inflate must come before the lookups, which find nothing until the layout is attached.
     */
    init {
        inflate(context, R.layout.summary_view, this)
        card = findViewById(R.id.card)
        iconImageView = findViewById(R.id.iconImageView)
        summaryTextView = findViewById(R.id.summaryTextView)
    }

    fun setSummary(summary: String) {
        summaryTextView.text = summary
    }

    fun setIcon(icon: Int) {
        iconImageView.setImageResource(icon)
    }

    override fun nightModeChanged(nightMode: Boolean) {
        summaryTextView.setTextColor(
            ContextCompat.getColor(
                context,
                if (nightMode) R.color.color_details_text_night else R.color.color_details_text_day
            )
        )
        // The card background changes along with the text colour, so night text always sits on the
        // night card. Changing only one of them would pair one mode's text with the other mode's
        // card.
        card.setCardBackgroundColor(
            ContextCompat.getColor(
                context,
                if (nightMode) R.color.color_details_background_card_night
                else R.color.color_details_background_card_day
            )
        )
    }
}
