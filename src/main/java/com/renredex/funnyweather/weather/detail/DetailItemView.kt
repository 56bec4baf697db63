/*
 * Inflates a four-view row and keeps references to its views. Each setter writes one view, and
 * nightModeChanged recolours the name, the value and the lock together so all three keep the same
 * shade.
 */
package com.renredex.funnyweather.weather.detail

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.content.ContextCompat
import com.renredex.funnyweather.R

/**
 * An icon with a name and a value. Locked, the value is hidden behind a lock until the upgrade is
 * bought.
 */
class DetailItemView(context: Context, attrs: AttributeSet?) :
    LinearLayout(context, attrs), DayNightReactive {

    private val iconImageView: ImageView
    private val nameTextView: TextView
    private val valueTextView: TextView
    private val lockImageView: ImageView

    /**
     * inflate has to run first, because findViewById finds these children only after the layout is
     * attached to this view.
     */
    init {
        inflate(context, R.layout.detail_item_view, this)
        iconImageView = findViewById(R.id.iconImageView)
        nameTextView = findViewById(R.id.nameTextView)
        valueTextView = findViewById(R.id.valueTextView)
        lockImageView = findViewById(R.id.lockImageView)
    }

    fun setName(name: String) {
        nameTextView.text = name
    }

    fun setValue(value: String) {
        valueTextView.text = value
    }

    fun setIcon(icon: Int) {
        iconImageView.setImageResource(icon)
    }

    fun setLocked(locked: Boolean) {
        // When locked, the value becomes INVISIBLE rather than GONE, so it keeps its space and the
        // row doesn't shift when it unlocks. The lock is GONE when unlocked, so it takes no space
        // then.
        valueTextView.visibility = if (locked) View.INVISIBLE else View.VISIBLE
        lockImageView.visibility = if (locked) View.VISIBLE else View.GONE
    }

    override fun nightModeChanged(nightMode: Boolean) {
        val textColor = ContextCompat.getColor(
            context,
            if (nightMode) R.color.color_details_text_night else R.color.color_details_text_day
        )
        nameTextView.setTextColor(textColor)
        valueTextView.setTextColor(textColor)
        // The lock is tinted with the text colour, so it matches the name and value in both modes.
        lockImageView.setColorFilter(textColor)
    }
}
