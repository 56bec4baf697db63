package com.renredex.funnyweather.util

import java.text.DecimalFormat
import java.text.NumberFormat
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The formats the screens share. The time ones take a Date or epoch millis.
 */
object Formatter {
    val temperature = DecimalFormat("0°")
    val wholeNumber = DecimalFormat("0")
    val singleDecimal = DecimalFormat("0.0")
    val doubleDecimal = DecimalFormat("0.00")
    // Values are fractions from 0 to 1.
    val percent: NumberFormat = NumberFormat.getPercentInstance(Locale.US)
    val monthDay = SimpleDateFormat("MMMM d", Locale.US)
    val dateFormat = SimpleDateFormat("EEEE, MMMM d", Locale.US)
    val day = SimpleDateFormat("EEE", Locale.US)
    val hour = SimpleDateFormat("h a", Locale.US)
    val hourMinute = SimpleDateFormat("h:mm a", Locale.US)
    val timestamp = SimpleDateFormat("MMM d, h:mm a", Locale.US)
}
