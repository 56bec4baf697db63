/*
 * Binds a list of DailyWeatherUpdate items to daily_weather_item rows through a ListAdapter diffed
 * by DIFF_CALLBACK. onCreateViewHolder inflates a row, and the holder looks up its views once.
 * onBindViewHolder passes the item at the position to bind, which formats each field with the
 * shared Formatter instances and shows a dash for null fields. Timestamps are taken as seconds and
 * multiplied by 1000 before formatting.
 */
package com.renredex.funnyweather.weather.detail.daily

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.renredex.funnyweather.R
import com.renredex.funnyweather.model.DailyWeatherUpdate
import com.renredex.funnyweather.model.Precipitation
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.util.Formatter

import java.text.Format
import java.util.Date

/**
 * This adapter renders a list of daily weather forecasts.
 */
class DailyWeatherAdapter : ListAdapter<DailyWeatherUpdate, DailyWeatherAdapter.DailyWeatherUpdateViewHolder>(DIFF_CALLBACK) {

    companion object {
        private const val FIELD_EMPTY = "-"

        /**
         * Both checks use the equality that DailyWeatherUpdate defines, so an item with any
         * changed field is not the same item, and DiffUtil reports a removal plus an insertion
         * rather than an in-place change.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<DailyWeatherUpdate>() {
            override fun areItemsTheSame(
                oldItem: DailyWeatherUpdate,
                newItem: DailyWeatherUpdate
            ): Boolean = oldItem == newItem

            override fun areContentsTheSame(
                oldItem: DailyWeatherUpdate,
                newItem: DailyWeatherUpdate
            ): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DailyWeatherUpdateViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.daily_weather_item, parent, false)
        return DailyWeatherUpdateViewHolder(view)
    }

    override fun onBindViewHolder(holder: DailyWeatherUpdateViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    class DailyWeatherUpdateViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val dateTextView: TextView = itemView.findViewById(R.id.dateTextView)
        private val tempHighTextView: TextView = itemView.findViewById(R.id.tempHighTextView)
        private val tempLowTextView: TextView = itemView.findViewById(R.id.tempLowTextView)
        private val precipitationTextView: TextView = itemView.findViewById(R.id.precipitationTextView)
        private val precipitationImageView: ImageView = itemView.findViewById(R.id.precipitationImageView)
        private val iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
        private val sunriseTextView: TextView = itemView.findViewById(R.id.sunriseTextView)
        private val sunsetTextView: TextView = itemView.findViewById(R.id.sunsetTextView)
        private val windSpeedTextView: TextView = itemView.findViewById(R.id.windSpeedTextView)
        private val uvIndexTextView: TextView = itemView.findViewById(R.id.uvIndexTextView)
        private val humidityTextView: TextView = itemView.findViewById(R.id.humidityTextView)
        private val visibilityTextView: TextView = itemView.findViewById(R.id.visibilityTextView)
        private val pressureTextView: TextView = itemView.findViewById(R.id.pressureTextView)

        fun bind(update: DailyWeatherUpdate) {
            // The timestamp is in seconds and Date wants milliseconds; for example 1 becomes 1000.
            dateTextView.text = Formatter.dateFormat.format(Date(update.timestamp * 1000))
            tempHighTextView.text = Formatter.temperature.format(update.temperatureHigh)
            tempLowTextView.text = Formatter.temperature.format(update.temperatureLow)

            // When fromType returns null, both precipitation views are hidden. The text is still
            // formatted, from 0.
            val precipitation = Precipitation.fromType(update.precipitationType, update.precipitationProbability)
            precipitationTextView.visibility = if (precipitation != null) View.VISIBLE else View.GONE
            precipitationTextView.text = Formatter.percent.format(precipitation?.percentage ?: 0)
            precipitationImageView.visibility = if (precipitation != null) View.VISIBLE else View.GONE
            // The icon is set only when there is a precipitation, so a reused row keeps its
            // previous drawable while that view is hidden.
            precipitation?.let { precipitationImageView.setImageResource(it.icon) }

            sunriseTextView.text = getFormattedTimeField(update.sunrise, Formatter.hourMinute)
            sunsetTextView.text = getFormattedTimeField(update.sunset, Formatter.hourMinute)

            // A null reading goes through getFormattedField and shows FIELD_EMPTY instead of
            // formatter output.
            windSpeedTextView.text = getFormattedField(update.windSpeed, Formatter.doubleDecimal)
            uvIndexTextView.text = getFormattedField(update.uvIndex, Formatter.wholeNumber)
            humidityTextView.text = getFormattedField(update.humidity, Formatter.percent)
            visibilityTextView.text = getFormattedField(update.visibility, Formatter.doubleDecimal)
            pressureTextView.text = getFormattedField(update.pressure, Formatter.doubleDecimal)

            // fromId must return a condition for update.id; a null result makes the !! throw
            // NullPointerException during binding.
            iconImageView.setImageResource(
                WeatherCondition.toResourceId(WeatherCondition.fromId(update.id)!!))
        }

        /**
         * Converts seconds to milliseconds before formatting, so a sunrise of 60 is formatted as
         * 60000. A null value gives FIELD_EMPTY.
         */
        private fun getFormattedTimeField(field: Long?, formatter: Format): String {
            return if (field != null) getFormattedField(field * 1000, formatter) else FIELD_EMPTY
        }

        /**
         * The raw value goes to java.text.Format.format, which throws IllegalArgumentException for
         * an object type the formatter can't handle.
         */
        private fun getFormattedField(field: Any?, formatter: Format): String {
            return if (field != null) formatter.format(field) else FIELD_EMPTY
        }
    }
}
