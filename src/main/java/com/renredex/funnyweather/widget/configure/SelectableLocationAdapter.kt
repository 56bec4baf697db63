/*
 * Lists locations in a RecyclerView, marks the selected one and reports taps to an optional
 * listener. Selection lives in each item's mutable selected flag. A tap flags only the tapped
 * location, redraws every row and then calls the listener, while getSelectedLocation returns the
 * first flagged item.
 */
package com.renredex.funnyweather.widget.configure

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renredex.funnyweather.R
import com.renredex.funnyweather.location.Location

class SelectableLocationAdapter :
    ListAdapter<SelectableLocation, SelectableLocationAdapter.ViewHolder>(DIFF_CALLBACK) {
    companion object {
        /**
         * An item is its location; its contents are the whole item, including selected.
         */
        val DIFF_CALLBACK = object :
            DiffUtil.ItemCallback<SelectableLocation>() {
            override fun areItemsTheSame(
                oldItem: SelectableLocation,
                newItem: SelectableLocation
            ): Boolean =
                oldItem.location == newItem.location

            override fun areContentsTheSame(
                oldItem: SelectableLocation,
                newItem: SelectableLocation
            ): Boolean =
                oldItem == newItem
        }
    }

    /**
     * When null, taps still move the mark but nothing is told.
     */
    var locationSelectListener: LocationSelectListener? = null

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        val root =
            inflater.inflate(R.layout.selectable_location_item, parent, false)
        return ViewHolder(root)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    fun setSelectedLocation(location: Location) {
        // Compares locations with equals: with items A, B and C and location B, only B ends up
        // flagged, and a location not in the list clears every flag.
        for (i in 0 until itemCount) {
            getItem(i).selected = getItem(i).location == location
        }

        // The flags change inside the existing items, so the list is not replaced and the rows are
        // redrawn in full.
        this.notifyDataSetChanged()
    }

    /**
     * Returns null when no item is flagged, for example after new items whose flag defaults to
     * false are submitted.
     */
    fun getSelectedLocation(): Location? {
        for (i in 0 until itemCount) {
            if (getItem(i).selected) {
                return getItem(i).location
            }
        }

        return null
    }

    inner class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val locationNameTextView: TextView =
            itemView.findViewById(R.id.locationNameTextView)
        private val selectedImageView: ImageView =
            itemView.findViewById(R.id.selectedImageView)

        fun bind(selectableLocation: SelectableLocation) {
            locationNameTextView.text = selectableLocation.location.name
            // INVISIBLE keeps the mark's space in the layout, so the row size does not change with
            // selection.
            selectedImageView.visibility = if (selectableLocation.selected) View.VISIBLE else View.INVISIBLE

            // The click listener is set again on each bind, so a recycled row acts on the item it
            // shows now; the mark moves before the listener is told.
            itemView.setOnClickListener {
                setSelectedLocation(selectableLocation.location)
                locationSelectListener?.onLocationSelected(selectableLocation)
            }
        }
    }

    /**
     * Receives the tapped item after its flag has already been set.
     */
    interface LocationSelectListener {
        fun onLocationSelected(location: SelectableLocation)
    }
}
