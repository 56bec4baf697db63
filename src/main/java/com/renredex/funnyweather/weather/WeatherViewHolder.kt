/*
 * Holds the child-view references a RecyclerView needs for two row kinds. The first is a main row
 * with date, city, temperature, icon, phrase and action buttons. The second is a details row with
 * hourly and daily forecast cards, text labels, a knob image and detail items. Each holder looks
 * up its views by id once, when it is constructed, so binding code can reuse the references
 * without searching the view tree again. Because the base class is sealed, a `when` over the
 * holder type can cover both kinds.
 */
package com.renredex.funnyweather.weather

import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.recyclerview.widget.RecyclerView
import com.renredex.funnyweather.R
import com.renredex.funnyweather.weather.detail.SummaryView
import com.renredex.funnyweather.weather.detail.WeatherDetailItemView
import com.renredex.funnyweather.weather.detail.forecast.DailyForecastCardView
import com.renredex.funnyweather.weather.detail.forecast.HourlyForecastCardView

/**
 * Sealed, so an adapter can branch on the concrete nested subclass in a `when` expression without
 * needing an else branch.
 */
sealed class WeatherViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
  class MainWeatherViewHolder(itemView: View) : WeatherViewHolder(itemView) {
    /**
     * Each lookup runs during construction. If the inflated layout lacks this id, the
     * platform-typed null assigned to the non-null property throws at once. A view of a different
     * class throws a ClassCastException.
     */
    val dateTextView: TextView = itemView.findViewById(R.id.dateTextView)
    val cityTextView: TextView = itemView.findViewById(R.id.cityTextView)
    val temperatureTextView: TextView = itemView.findViewById(R.id.temperatureTextView)
    val iconImageView: ImageView = itemView.findViewById(R.id.iconImageView)
    val phraseTextView: TextView = itemView.findViewById(R.id.phraseTextView)
    val submitPhraseButton: Button = itemView.findViewById(R.id.submitPhraseButton)
    val shareButton: Button = itemView.findViewById(R.id.shareButton)
    val likeButton: Button = itemView.findViewById(R.id.likeButton)
    val upgradeButton: Button = itemView.findViewById(R.id.upgradeButton)
    val settingsButton: AppCompatImageButton = itemView.findViewById(R.id.settingsButton)
    val configureWeatherServiceButton: AppCompatImageButton = itemView.findViewById(R.id.configureWeatherServiceButton)
    val locationManagerButton: AppCompatImageButton = itemView.findViewById(R.id.locationManagerButton)
  }

  /**
   * Resolves the views for the details row. The custom card, summary and detail-item views in the
   * layout must be the classes declared here, or construction fails.
   */
  class WeatherDetailsViewHolder(itemView: View) : WeatherViewHolder(itemView) {
    val hourlyForecastCardView: HourlyForecastCardView = itemView.findViewById(R.id.hourlyWeather)
    val dailyForecastCardView: DailyForecastCardView = itemView.findViewById(R.id.dailyWeather)
    val dailyTextView: TextView = itemView.findViewById(R.id.dailyTextView)
    val hourlyTextView: TextView = itemView.findViewById(R.id.hourlyTextView)
    val currentlyTextView: TextView = itemView.findViewById(R.id.currentlyTextView)
    val knobImageView: AppCompatImageView = itemView.findViewById(R.id.knobImageView)
    val uvIndexDetail: WeatherDetailItemView = itemView.findViewById(R.id.uvIndexDetailItemView)
    val windSpeedDetail: WeatherDetailItemView = itemView.findViewById(R.id.windSpeedDetailItemView)
    val feelsLikeTempDetail: WeatherDetailItemView = itemView.findViewById(R.id.feelsLikeDetailItemView)
    val humidityDetail: WeatherDetailItemView = itemView.findViewById(R.id.humidityDetailItemView)
    val cloudCoverDetail: WeatherDetailItemView = itemView.findViewById(R.id.cloudCoverDetailItemView)
    val summaryView: SummaryView = itemView.findViewById(R.id.summaryView)
  }
}
