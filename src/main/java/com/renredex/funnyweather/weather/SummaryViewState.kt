/*
 * Pairs a summary message with the drawable resource ID of its icon.
 */
package com.renredex.funnyweather.weather

import androidx.annotation.DrawableRes

data class SummaryViewState(val message: String, @DrawableRes val icon: Int)
