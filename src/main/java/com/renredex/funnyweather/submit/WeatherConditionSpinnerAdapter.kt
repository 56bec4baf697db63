/*
 * Shows WeatherCondition values in a spinner by their displayName instead of ArrayAdapter's
 * default toString text. The adapter starts empty, and the caller adds the items.
 */
package com.renredex.funnyweather.submit

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView
import com.renredex.funnyweather.model.WeatherCondition

// Custom adapter for WeatherCondition spinner to show display names
class WeatherConditionSpinnerAdapter(
    context: Context
) : ArrayAdapter<WeatherCondition>(
    context, android.R.layout.simple_spinner_item
) {

    init {
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The cast holds because simple_spinner_item's root is a TextView, and a null item would
        // throw at the !! below.
        val view = super.getView(position, convertView, parent) as TextView
        view.text = getItem(position)!!.displayName
        return view
    }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup): View {
        // The same rule applies to the open drop-down list, which uses the layout set in init.
        val view = super.getDropDownView(position, convertView, parent) as TextView
        view.text = getItem(position)!!.displayName
        return view
    }
}
