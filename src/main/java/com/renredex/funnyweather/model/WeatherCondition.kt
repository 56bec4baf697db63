/*
 * Maps each simplified weather condition to its id, display text and spoken text, and turns a
 * condition into Android resource ids for a colour palette, a screen background, a tint colour and
 * an icon. Callers parse an id string into a constant with fromId, then pass that constant, plus a
 * temperature or a day flag, to the companion mappers, none of which keeps state. HOT and COLD
 * have no branch of their own in the companion mappers and fall to each mapper's else case.
 * toDrawable is the only member that needs a Context, and it turns the icon id from toResourceId
 * into a Drawable.
 */
package com.renredex.funnyweather.model

import android.content.Context
import android.graphics.drawable.Drawable

import androidx.core.content.ContextCompat

import com.renredex.funnyweather.R

/**
 * This is a simplified representation of weather conditions for our purposes.
 *
 * @param id the string id of this condition
 * @param displayName how this condition should be displayed
 * @param textToSpeech how this condition should be spoken
 */
enum class WeatherCondition(val id: String, val displayName: String, val textToSpeech: String) {
    RAIN("rain", "Rain", "Raining"),
    SNOW("snow", "Snow", "Snowing"),
    SLEET("sleet", "Sleet", "Sleeting"),
    WIND("wind", "Wind", "Windy"),
    FOG("fog", "Fog", "Foggy"),
    CLOUDY("cloudy", "Cloudy", "Cloudy"),
    HOT("hot", "Hot", "Hot"),
    COLD("cold", "Cold", "Cold"),
    /**
     * The CLEAR_* pair and the PARTLY_CLOUDY_* pair each share one textToSpeech value, so the
     * spoken text alone does not tell day from night.
     */
    CLEAR_DAY("clear-day", "Clear day", "Clear"),
    CLEAR_NIGHT("clear-night", "Clear night", "Clear"),
    PARTLY_CLOUDY_DAY("partly-cloudy-day", "Partly cloudy day", "Partly cloudy"),
    PARTLY_CLOUDY_NIGHT("partly-cloudy-night", "Partly cloudy night", "Partly cloudy"),
    ;

    companion object {
        fun fromId(
            id: String
        ): WeatherCondition? {
            // The id must match exactly and with the same case, tried in declaration order; an
            // unknown id such as "Rain" gives null rather than throwing, so callers must handle
            // null.
            return WeatherCondition.values().firstOrNull { it.id == id }
        }

        /**
         * Builds a palette from two separate sources, the temperature band and the condition.
         * Because the result is a set, an id added by both appears once: for SNOW at 30, the cold
         * band adds navy and darkBlue, the SNOW branch adds iceBlue, grey, navy and darkBlue, and
         * the result holds four ids. mutableSetOf keeps insertion order, so temperature colours
         * come first.
         */
        fun toColors(condition: WeatherCondition, temperature: Double): Set<Int> {
            val colors = mutableSetOf<Int>()

            // Temperatures from 45 to 70 inclusive fall in neither band and add nothing here, and
            // no temperature can fall in both bands.
            if (temperature > 70) {
                colors.add(R.color.red)
                colors.add(R.color.orange)
            }

            if (temperature < 45) {
                colors.add(R.color.navy)
                colors.add(R.color.darkBlue)
            }

            // HOT and COLD reach the else branch and add only green, so any other colours they get
            // come from the temperature bands above.
            when (condition) {
                RAIN -> {
                    colors.add(R.color.darkBlue)
                    colors.add(R.color.lightBlue)
                    colors.add(R.color.blue)
                }
                SNOW -> {
                    colors.add(R.color.iceBlue)
                    colors.add(R.color.grey)
                    colors.add(R.color.navy)
                    colors.add(R.color.darkBlue)
                }
                SLEET -> {
                    colors.add(R.color.iceBlue)
                    colors.add(R.color.grey)
                }
                WIND -> {
                    colors.add(R.color.green)
                    colors.add(R.color.blue)
                }
                FOG -> {
                    colors.add(R.color.grey)
                }
                CLOUDY -> {
                    colors.add(R.color.grey)
                    colors.add(R.color.blue)
                    colors.add(R.color.iceBlue)
                }
                CLEAR_DAY -> {
                    colors.add( R.color.lightBlue)
                    colors.add(R.color.green)
                }
                CLEAR_NIGHT -> {
                    colors.add(R.color.darkBlue)
                    colors.add(R.color.navy)
                }
                PARTLY_CLOUDY_DAY -> {
                    colors.add(R.color.lightBlue)
                    colors.add(R.color.green)
                    colors.add(R.color.teal)
                }
                PARTLY_CLOUDY_NIGHT -> {
                    colors.add(R.color.darkBlue)
                    colors.add(R.color.navy)
                    colors.add(R.color.teal)
                }
                else -> colors.add(R.color.green)
            }

            return colors
        }

        /**
         * Most conditions pick the day or night drawable from daytime. The CLEAR_* and
         * PARTLY_CLOUDY_* constants ignore the flag, so CLEAR_NIGHT with daytime true still gives
         * bg_clear_night.
         */
        fun toBackground(condition: WeatherCondition, daytime: Boolean): Int {
            return when (condition) {
                RAIN -> {
                    if (daytime) {
                        R.drawable.bg_rainy_day
                    } else {
                        R.drawable.bg_rainy_night
                    }
                }
                SNOW, SLEET -> {
                    if (daytime) {
                        R.drawable.bg_snowy_day
                    } else {
                        R.drawable.bg_snowy_night
                    }
                }
                // WIND has no background of its own and reuses the clear-sky pair.
                WIND -> {
                    if (daytime) {
                        R.drawable.bg_clear_day
                    } else {
                        R.drawable.bg_clear_night
                    }
                }
                FOG -> {
                    if (daytime) {
                        R.drawable.bg_foggy_day
                    } else {
                        R.drawable.bg_foggy_night
                    }
                }
                CLOUDY -> {
                    if (daytime) {
                        R.drawable.bg_cloudy_day
                    } else {
                        R.drawable.bg_cloudy_night
                    }
                }
                CLEAR_DAY -> {
                    R.drawable.bg_clear_day
                }
                CLEAR_NIGHT -> {
                    R.drawable.bg_clear_night
                }
                PARTLY_CLOUDY_DAY -> {
                    R.drawable.bg_cloudy_day
                }
                PARTLY_CLOUDY_NIGHT -> {
                    R.drawable.bg_cloudy_night
                }
                else -> R.drawable.bg_clear_day
            }
        }

        /**
         * Night returns one shared night colour whatever the condition, so the when below handles
         * daytime only. With daytime true, CLEAR_NIGHT, PARTLY_CLOUDY_NIGHT, HOT and COLD fall to
         * the else and get clear_day.
         */
        fun toColor(condition: WeatherCondition, daytime: Boolean): Int {
            if (!daytime) {
                return R.color.night
            }
            return when (condition) {
                RAIN -> {
                    R.color.rainy_day
                }
                SNOW, SLEET -> {
                    R.color.snowy_day
                }
                WIND, CLEAR_DAY -> {
                    R.color.clear_day
                }
                FOG -> {
                    R.color.foggy_day
                }
                CLOUDY, PARTLY_CLOUDY_DAY -> {
                    R.color.cloudy_day
                }
                else -> R.color.clear_day
            }
        }

        fun toResourceId(condition: WeatherCondition): Int {
            return when (condition) {
                RAIN -> R.drawable.ic_rain
                SNOW -> R.drawable.ic_snow
                SLEET -> R.drawable.ic_sleet
                WIND -> R.drawable.ic_wind
                FOG -> R.drawable.ic_fog
                CLOUDY -> R.drawable.ic_cloudy
                CLEAR_DAY -> R.drawable.ic_clear_day
                CLEAR_NIGHT -> R.drawable.ic_clear_night
                PARTLY_CLOUDY_DAY -> R.drawable.ic_partly_cloudy_day
                PARTLY_CLOUDY_NIGHT -> R.drawable.ic_partly_cloudy_night
                else -> R.drawable.ic_clear_day
            }
        }

        /**
         * The result is nullable because ContextCompat.getDrawable can return null, so callers
         * must handle a missing drawable.
         */
        fun toDrawable(
            context: Context,
            condition: WeatherCondition
        ): Drawable? {
            return ContextCompat.getDrawable(context, toResourceId(condition))
        }
    }

    fun toColors(): Array<Int> {
        return when (this) {
            RAIN -> arrayOf(0, 1)
            SNOW -> arrayOf(0, 1)
            SLEET -> arrayOf(0, 1)
            WIND -> arrayOf(0, 1)
            FOG -> arrayOf(0, 1)
            CLOUDY -> arrayOf(0, 1)
            HOT -> arrayOf(0, 1)
            COLD -> arrayOf(0, 1)
            CLEAR_DAY -> arrayOf(0, 1)
            CLEAR_NIGHT -> arrayOf(0, 1)
            PARTLY_CLOUDY_DAY -> arrayOf(0, 1)
            PARTLY_CLOUDY_NIGHT -> arrayOf(0, 1)
        }
    }
}
