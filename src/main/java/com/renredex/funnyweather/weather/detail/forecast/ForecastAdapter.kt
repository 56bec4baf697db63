/*
 * Renders a mixed list of Forecast items in a RecyclerView, with ListAdapter and DiffUtil working
 * out row changes when a new list is submitted. getItemViewType maps each item's subclass to a
 * view type, onCreateViewHolder inflates the matching row layout, and onBindViewHolder casts the
 * item back to that subclass and fills the holder's views. Each bound row reports clicks to the
 * listener passed in at construction, using the row's current adapter position. The view type,
 * holder class and item subclass must stay paired, because binding casts without checking.
 */
package com.renredex.funnyweather.weather.detail.forecast

import android.annotation.SuppressLint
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
import com.renredex.funnyweather.model.HourlyWeatherUpdate
import com.renredex.funnyweather.model.Precipitation
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.util.Formatter

class ForecastAdapter(private val listener: ForecastCardView.ForecastItemClickedListener) :
        ListAdapter<Forecast, ForecastAdapter.ForecastItemViewHolder>(
                DIFF_CALLBACK
        ) {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ForecastItemViewHolder {
        val layoutInflater = LayoutInflater.from(parent.context)
        // Only the two values returned by getItemViewType should arrive here; any other value
        // throws Error.
        return when (viewType) {
            VIEW_TYPE_DAILY ->
                ForecastItemViewHolder.DailyItemViewHolder(
                        layoutInflater.inflate(R.layout.daily_item, parent, false)
                )
            VIEW_TYPE_HOURLY ->
                ForecastItemViewHolder.HourlyItemViewHolder(
                        layoutInflater.inflate(R.layout.hourly_item, parent, false)
                )
            else -> throw Error("Unrecognized view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: ForecastItemViewHolder, position: Int) {
        // The holder class chosen in onCreateViewHolder implies the item's subclass, so these
        // casts hold only while getItemViewType keeps that pairing; a mismatch would throw
        // ClassCastException.
        when (holder) {
            is ForecastItemViewHolder.DailyItemViewHolder -> holder.bind(
                    (getItem(position) as Forecast.Daily).update, listener
            )
            is ForecastItemViewHolder.HourlyItemViewHolder -> holder.bind(
                    (getItem(position) as Forecast.Hourly).update, listener
            )
        }
    }

    /**
     * Exhaustive over the sealed Forecast, so a new subclass will not compile here until it is
     * given a view type.
     */
    override fun getItemViewType(position: Int): Int =
            when (getItem(position)) {
                is Forecast.Daily -> VIEW_TYPE_DAILY
                is Forecast.Hourly -> VIEW_TYPE_HOURLY
            }

    /**
     * Each subclass looks up its child views once, when the holder is created, and rebinds them
     * for every item it is reused for.
     */
    sealed class ForecastItemViewHolder(itemView: View) :
            RecyclerView.ViewHolder(itemView) {
        class HourlyItemViewHolder(itemView: View) : ForecastItemViewHolder(itemView) {
            private val hourTextView =
                    itemView.findViewById<TextView>(R.id.hourTextView)
            private val temperatureTextView =
                    itemView.findViewById<TextView>(R.id.temperatureTextView)
            private val conditionImageView =
                    itemView.findViewById<ImageView>(R.id.conditionImageView)
            private val precipitationTextView =
                    itemView.findViewById<TextView>(R.id.precipitationTextView)
            private val precipitationImageView =
                    itemView.findViewById<ImageView>(R.id.precipitationImageView)

            fun bind(update: HourlyWeatherUpdate, listener: ForecastCardView.ForecastItemClickedListener) {
                // The timestamp is scaled by 1000 before formatting, so 1600000000 is passed on as
                // 1600000000000.
                hourTextView.text = Formatter.hour.format(update.timestamp * 1000)
                temperatureTextView.text =
                        Formatter.temperature.format(update.temperature)
                // fromId must find a condition for update.id; a null result throws at the !!.
                conditionImageView.setImageResource(
                        WeatherCondition.toResourceId(
                                WeatherCondition.fromId(update.id)!!
                        )
                )
                // A null result hides both precipitation views; the percent text is still set, to
                // 0, so it never keeps a recycled row's value.
                val precipitation = Precipitation.fromType(
                        update.precipitationType,
                        update.precipitationProbability
                )
                precipitationTextView.text = Formatter.percent.format(precipitation?.percentage?: 0)
                // Visibility is set both ways on every bind because a recycled holder keeps
                // whatever state its previous item left.
                precipitationTextView.visibility =
                        if (precipitation != null) View.VISIBLE else View.GONE
                precipitationImageView.visibility =
                        if (precipitation == null) View.GONE else View.VISIBLE
                // The icon changes only when precipitation exists; otherwise the hidden image
                // keeps its earlier icon.
                precipitation?.let {
                    precipitationImageView.setImageResource(it.icon)
                }
                // adapterPosition is read when the click happens, not captured at bind time, so
                // the reported index follows later insertions and removals.
                itemView.setOnClickListener { listener.onForecastItemClicked(adapterPosition) }
            }
        }

        class DailyItemViewHolder(itemView: View) : ForecastItemViewHolder(itemView) {
            private val dayTextView =
                    itemView.findViewById<TextView>(R.id.dayTextView)
            private val tempLowTextView =
                    itemView.findViewById<TextView>(R.id.tempLowTextView)
            private val tempHighTextView =
                    itemView.findViewById<TextView>(R.id.tempHighTextView)
            private val conditionImageView =
                    itemView.findViewById<ImageView>(R.id.conditionImageView)

            fun bind(update: DailyWeatherUpdate, listener: ForecastCardView.ForecastItemClickedListener) {
                // Same scaling by 1000 as the hourly row before the day is formatted.
                dayTextView.text = Formatter.day.format(update.timestamp * 1000)
                tempLowTextView.text =
                        Formatter.temperature.format(update.temperatureLow)
                tempHighTextView.text =
                        Formatter.temperature.format(update.temperatureHigh)
                conditionImageView.setImageResource(
                        WeatherCondition.toResourceId(
                                WeatherCondition.fromId(update.id)!!
                        )
                )
                // As in the hourly row, the position is read at click time and passed straight to
                // the listener.
                itemView.setOnClickListener { listener.onForecastItemClicked(adapterPosition) }
            }
        }
    }

    companion object {
        const val VIEW_TYPE_DAILY: Int = 0
        const val VIEW_TYPE_HOURLY: Int = 1
        /**
         * Both checks compare the wrapped updates with ==; when the subclasses differ, the safe
         * cast gives null, so a Daily never matches an Hourly. Since identity and contents use the
         * same test, a changed update is treated as a removal plus an insertion rather than an
         * in-place change.
         */
        val DIFF_CALLBACK: DiffUtil.ItemCallback<Forecast> = object : DiffUtil.ItemCallback<Forecast>() {
            override fun areItemsTheSame(oldItem: Forecast, newItem: Forecast): Boolean =
                    when (oldItem) {
                        is Forecast.Daily -> oldItem.update == (newItem as? Forecast.Daily)?.update
                        is Forecast.Hourly -> oldItem.update == (newItem as? Forecast.Hourly)?.update
                    }

            // Silences the lint check on this equals-based contents comparison.
            @SuppressLint("DiffUtilEquals")
            override fun areContentsTheSame(oldItem: Forecast, newItem: Forecast): Boolean =
                    when (oldItem) {
                        is Forecast.Daily -> oldItem.update == (newItem as? Forecast.Daily)?.update
                        is Forecast.Hourly -> oldItem.update == (newItem as? Forecast.Hourly)?.update
                    }
        }
    }
}
