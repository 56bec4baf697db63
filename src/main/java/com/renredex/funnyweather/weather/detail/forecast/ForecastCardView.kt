/*
 * Base card that inflates weather_view and shows a Forecast list in its RecyclerView through a
 * ForecastAdapter, and recolors the card for day or night. Setting forecast submits the list to
 * the adapter. Item clicks from the adapter go to whatever itemClickedListener is set at that
 * moment, so the listener can be assigned or replaced after construction. The horizontal flag only
 * chooses the list orientation.
 */
package com.renredex.funnyweather.weather.detail.forecast

import android.content.Context
import android.util.AttributeSet

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.renredex.funnyweather.R
import com.renredex.funnyweather.weather.detail.DayNightReactive
import com.google.android.material.card.MaterialCardView

open class ForecastCardView (context: Context, attrs: AttributeSet?, horizontal: Boolean = false)
    : ConstraintLayout(context, attrs), DayNightReactive {

    /**
     * Declared before init so its day value is already set when init colors the card;
     * nightModeChanged overwrites it later.
     */
    var cardBackgroundColorRes: Int = R.color.color_details_background_card_day


    interface ForecastItemClickedListener {
        fun onForecastItemClicked(itemIndex: Int)
    }

    private val forecastAdapter: ForecastAdapter
    private val card: MaterialCardView
    private val forecastRecyclerView: RecyclerView

    var forecast: List<Forecast> ? = null
        set(value) {
            // Null is stored as an empty list, so submitList always receives a list and a null
            // clears the rows.
            field = value ?: listOf()
            forecastAdapter.submitList(field)
        }

    var itemClickedListener: ForecastItemClickedListener? = null

    init {
        forecastAdapter = ForecastAdapter(
                object : ForecastItemClickedListener {
                    override fun onForecastItemClicked(itemIndex: Int) {
                        itemClickedListener?.onForecastItemClicked(itemIndex)
                    }
                }
        )

        inflate(context, R.layout.weather_view, this)
        card = findViewById<MaterialCardView>(R.id.card).apply {
            setCardBackgroundColor(ContextCompat.getColor(context, cardBackgroundColorRes))
        }
        forecastRecyclerView = findViewById<RecyclerView>(R.id.itemRecyclerView).apply {
            layoutManager = LinearLayoutManager(
                    context, if (horizontal) RecyclerView.HORIZONTAL else RecyclerView.VERTICAL, false
            )
            adapter = forecastAdapter
        }
    }

    override fun setNightMode(nightMode: Boolean) {
        super<DayNightReactive>.setNightMode(nightMode)
    }

    /**
     * Picks the night or day resource and applies it to the card at once; the field keeps the last
     * choice.
     */
    override fun nightModeChanged(nightMode: Boolean) {
        cardBackgroundColorRes =
                if (nightMode) R.color.color_details_background_card_night else R.color.color_details_background_card_day
        card.setCardBackgroundColor(ContextCompat.getColor(context, cardBackgroundColorRes))
    }
}
