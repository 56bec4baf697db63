/*
 * Feeds SelectableLocation items to a RecyclerView through ListAdapter, which diffs each submitted
 * list on DIFF_CALLBACK so only changed rows are touched. Each ViewHolder shows a row's name and
 * selection mark. It wires the row and its delete button, through the throttled click helper, to
 * whatever listener is set when the tap happens.
 */
package com.renredex.funnyweather.location.manager

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renredex.funnyweather.R
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.util.setThrottleOnClickListener
import com.renredex.funnyweather.widget.configure.SelectableLocation

/**
 * Lists the saved locations with the selected one marked. A tap on a row selects it, the delete
 * button deletes it; both are reported to the listener.
 */
class LocationAdapter : ListAdapter<SelectableLocation, LocationAdapter.ViewHolder>(DIFF_CALLBACK) {
    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<SelectableLocation>() {
            // Rows are matched by location alone, so a change in selection keeps a row's identity
            // and ListAdapter updates it in place rather than removing and inserting it.
            override fun areItemsTheSame(oldItem: SelectableLocation, newItem: SelectableLocation): Boolean =
                oldItem.location == newItem.location

            // Compares whole items with equals; whenever equals reports a difference, such as a
            // changed selection, the matched row is bound again.
            override fun areContentsTheSame(oldItem: SelectableLocation, newItem: SelectableLocation): Boolean =
                oldItem == newItem
        }
    }

    /**
     * Read when a tap happens, not when a row is bound, so a listener set or replaced later still
     * receives taps on rows already shown; while it is null, taps are dropped.
     */
    var locationsChangeListener: LocationsChangeListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val root = LayoutInflater.from(parent.context).inflate(R.layout.location_list_item, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val locationNameTextView: TextView = itemView.findViewById(R.id.locationNameTextView)
        private val selectedTextView: TextView = itemView.findViewById(R.id.selectedTextView)
        private val deleteButton: Button = itemView.findViewById(R.id.deleteButton)

        fun bind(item: SelectableLocation) {
            locationNameTextView.text = item.location.name
            selectedTextView.visibility = if (item.selected) View.VISIBLE else View.INVISIBLE
            // Click listeners are set again on every bind because holders are recycled, so a tap
            // always reports the location the row shows now, not one it showed earlier.
            itemView.setThrottleOnClickListener { locationsChangeListener?.onLocationClicked(item.location) }
            deleteButton.setThrottleOnClickListener { locationsChangeListener?.onLocationDeleteClicked(item.location) }
        }
    }

    interface LocationsChangeListener {
        fun onLocationClicked(location: Location)
        fun onLocationDeleteClicked(location: Location)
    }
}
