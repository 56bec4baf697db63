/*
 * Feeds a RecyclerView with rows built from one WeatherViewState.Success. Position 0 is the main
 * weather card and every later position is the details panel. Until setViewState stores a state
 * and sets the count to two, getItemCount is zero and onBindViewHolder binds nothing. The public
 * listener fields are read during binding, so most of them only reach the buttons on the next
 * rebind. The details row is recoloured for day or night and receives the forecasts and the detail
 * tiles.
 */
package com.renredex.funnyweather.weather

import android.content.res.ColorStateList
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import com.renredex.funnyweather.R
import com.renredex.funnyweather.util.setThrottleOnClickListener
import com.renredex.funnyweather.weather.detail.forecast.ForecastCardView

import java.text.NumberFormat

class WeatherAdapter : RecyclerView.Adapter<WeatherViewHolder>() {

    /**
     * These listeners are attached to the main card's buttons during onBindViewHolder, and a null
     * one leaves its button with no handler.
     */
    var submitButtonClickedListener: View.OnClickListener? = null
    var shareButtonClickedListener: View.OnClickListener? = null
    var upgradeButtonClickedListener: View.OnClickListener? = null
    var settingsButtonClickedListener: View.OnClickListener? = null
    var likeButtonClickedListener: View.OnClickListener? = null
    var configureWeatherServiceButtonClickedListener: View.OnClickListener? = null

    /**
     * Any assignment, even of an unchanged value, requests a full rebind so the heart icon follows
     * the flag. The rebind runs on a later layout pass, after field holds the new value.
     */
    var likeButtonLiked = false
        set(value) {
            notifyDataSetChanged()
            field = value
        }
    var locationManagerButtonClickedListener: View.OnClickListener? = null

    var dailyWeatherItemClickedListener: ForecastCardView.ForecastItemClickedListener? = null
    var hourlyWeatherItemClickedListener: ForecastCardView.ForecastItemClickedListener? = null

    /**
     * This is the row count reported to the RecyclerView, and it stays 0 until setViewState sets
     * it to 2.
     */
    var numItems = 0

    /**
     * Holds the state from the latest setViewState call, and null means there is nothing to bind
     * yet.
     */
    private var viewState: WeatherViewState.Success? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): WeatherViewHolder {
        val inflater = LayoutInflater.from(parent.context)

        // The view type comes from getItemViewType, which only ever returns the two handled
        // constants.
        return when (viewType) {
            ADAPTER_VIEW_TYPE_WEATHER_MAIN -> {
                val view = inflater.inflate(R.layout.weather_item, parent, false)
                WeatherViewHolder.MainWeatherViewHolder(view)
            }
            ADAPTER_VIEW_TYPE_WEATHER_DETAILS -> {
                val view = inflater.inflate(R.layout.weather_details, parent, false)
                WeatherViewHolder.WeatherDetailsViewHolder(view)
            }
            else -> {
                throw Exception("Unknown viewtype")
            }
        }
    }

    override fun getItemCount(): Int {
        return numItems
    }

    override fun onBindViewHolder(holder: WeatherViewHolder, position: Int) {
        // The local copy shadows the field so the rest works with a non-null state; with no state,
        // the holder keeps whatever it showed before.
        val viewState = viewState ?: return
        if (holder is WeatherViewHolder.MainWeatherViewHolder) {
            holder.dateTextView.text = viewState.date
            holder.cityTextView.text = viewState.city
            holder.temperatureTextView.text = viewState.temperature
            holder.iconImageView.setImageResource(viewState.icon)
            holder.upgradeButton.visibility =
                if (viewState.showUpgradeButton) View.VISIBLE else View.GONE
            // A missing phrase shows empty text, and its like count below falls back to 0.
            holder.phraseTextView.text = viewState.phrase?.text ?: ""
            holder.submitPhraseButton.setOnClickListener(submitButtonClickedListener)
            holder.shareButton.setOnClickListener(shareButtonClickedListener)

            // Only the left (start) drawable is set; the zeros mean no top, right or bottom
            // drawable.
            holder.likeButton.setCompoundDrawablesWithIntrinsicBounds(
                if (likeButtonLiked) {
                    R.drawable.ic_heart_filled
                } else {
                    R.drawable.ic_heart_outline
                },
                0,
                0,
                0
            )
            // Uses the default locale's number grouping; for example, 1234 shows as "1,234" in an
            // English locale.
            holder.likeButton.text = NumberFormat.getInstance().format(
                viewState.phrase?.likes ?: 0
            )
            // The like and upgrade buttons look their listener field up at click time, so a
            // listener set after binding still fires. The other buttons keep the listener object
            // that was present at bind time.
            holder.likeButton.setThrottleOnClickListener {
                likeButtonClickedListener?.onClick(it)
            }
            holder.upgradeButton.setThrottleOnClickListener {
                upgradeButtonClickedListener?.onClick(it)
            }
            holder.settingsButton.setOnClickListener(settingsButtonClickedListener)

            holder.configureWeatherServiceButton.setOnClickListener(
                configureWeatherServiceButtonClickedListener
            )

            holder.locationManagerButton.setOnClickListener(locationManagerButtonClickedListener)

        } else if (holder is WeatherViewHolder.WeatherDetailsViewHolder) {
            updateDetailsViewHolder(viewState, holder)
        }
    }

    /**
     * Resolves background, card and text colours from the state's night flag, then pushes colours,
     * forecasts, item listeners and five detail tiles into the holder.
     */
    private fun updateDetailsViewHolder(
        state: WeatherViewState.Success,
        holder: WeatherViewHolder.WeatherDetailsViewHolder
    ) {
        val isNightMode = state.detailsNightMode

        val colorBackground = ContextCompat.getColor(
            holder.itemView.context,
            if (isNightMode) R.color.color_details_background_night
            else R.color.color_details_background_day
        )

        val colorCardBackground = ContextCompat.getColor(
            holder.itemView.context,
            if (isNightMode) R.color.color_details_background_card_night
            else R.color.color_details_background_card_day
        )

        val colorText = ContextCompat.getColor(
            holder.itemView.context,
            if (isNightMode) R.color.color_details_text_night
            else R.color.color_details_text_day
        )

        holder.itemView.setBackgroundColor(colorBackground)

        holder.dailyTextView.setTextColor(colorText)
        holder.hourlyTextView.setTextColor(colorText)
        holder.currentlyTextView.setTextColor(colorText)

        // Tints the knob with the text colour so it contrasts with the background in both modes.
        holder.knobImageView.imageTintList = ColorStateList.valueOf(colorText)

        // Each forecast card gets its data, its item listener and the night flag.
        holder.hourlyForecastCardView.hourlyForecast = state.hourly
        holder.hourlyForecastCardView.itemClickedListener = hourlyWeatherItemClickedListener
        holder.hourlyForecastCardView.setNightMode(isNightMode)

        holder.dailyForecastCardView.dailyForecast = state.daily
        holder.dailyForecastCardView.itemClickedListener = dailyWeatherItemClickedListener
        holder.dailyForecastCardView.setNightMode(isNightMode)

        // The tile titles are fixed English literals, while the values come straight from the
        // state.
        holder.uvIndexDetail.title = "UV index"
        holder.uvIndexDetail.value = state.uvIndex
        holder.uvIndexDetail.nightMode = isNightMode

        holder.windSpeedDetail.title = "Wind speed"
        holder.windSpeedDetail.value = state.windSpeed
        holder.windSpeedDetail.nightMode = isNightMode

        holder.feelsLikeTempDetail.title = "Feels like"
        holder.feelsLikeTempDetail.value = state.feelsLikeTemp
        holder.feelsLikeTempDetail.nightMode = isNightMode

        holder.humidityDetail.title = "Humidity"
        holder.humidityDetail.value = state.humidity
        holder.humidityDetail.nightMode = isNightMode

        holder.cloudCoverDetail.title = "Cloud cover"
        holder.cloudCoverDetail.value = state.cloudCover
        holder.cloudCoverDetail.nightMode = isNightMode

        // Hide the summary card when there is no summary to show
        state.summary?.let { summary ->
            with(holder.summaryView) {
                // VISIBLE is set explicitly because a reused holder may have been hidden by an
                // earlier bind without a summary.
                visibility = View.VISIBLE
                setNightMode(isNightMode)
                setSummary(summary.message)
                setIcon(summary.icon)
            }
        } ?: run {
            holder.summaryView.visibility = View.GONE
        }
    }

    /**
     * Example: on the first call, getItemCount goes from 0 to 2, giving one main row and one
     * details row.
     */
    fun setViewState(viewState: WeatherViewState.Success) {
        this.viewState = viewState
        // This assignment triggers its own notifyDataSetChanged through the setter, before the
        // explicit one below.
        likeButtonLiked = viewState.phraseLiked
        numItems = 2
        notifyDataSetChanged()
    }

    /**
     * Every position other than 0 maps to details, so with two items, position 1 is the details
     * panel.
     */
    override fun getItemViewType(position: Int): Int {
        return if (position == 0) {
            ADAPTER_VIEW_TYPE_WEATHER_MAIN
        } else {
            ADAPTER_VIEW_TYPE_WEATHER_DETAILS
        }
    }

    companion object {
        /**
         * These values must match the branches in onCreateViewHolder, which throws for any other
         * type.
         */
        const val ADAPTER_VIEW_TYPE_WEATHER_MAIN = 0
        const val ADAPTER_VIEW_TYPE_WEATHER_DETAILS = 1
    }
}
