/*
 * Shows DayDetailItemViewState rows in a RecyclerView, each inflated from detail_list_item and
 * drawn by its DetailItemView. Items arrive through ListAdapter.submitList and are diffed with
 * DIFF_CALLBACK. nightMode and locked are adapter-wide flags applied to every row at bind time.
 */
package com.renredex.funnyweather.weather.detail

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renredex.funnyweather.R

class DetailItemAdapter :
    ListAdapter<DayDetailItemViewState, DetailItemAdapter.DetailItemViewHolder>(DIFF_CALLBACK) {

    /**
     * The flag isn't part of any item, so DiffUtil can't detect it; notifyDataSetChanged rebinds
     * every row instead.
     */
    var nightMode = false
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    /**
     * Starts true, so rows render locked until this is set; setting it redraws all rows like
     * nightMode.
     */
    var locked = true
        set(value) {
            field = value
            notifyDataSetChanged()
        }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DetailItemViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.detail_list_item, parent, false)
        return DetailItemViewHolder(view)
    }

    override fun onBindViewHolder(holder: DetailItemViewHolder, position: Int) {
        val viewState = getItem(position)
        holder.bind(viewState, nightMode, locked)
    }

    class DetailItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

        private val detailItemView: DetailItemView = itemView.findViewById(R.id.detailItem)

        fun bind(state: DayDetailItemViewState, nightMode: Boolean, locked: Boolean) {
            val context = itemView.context
            // state.name is a string resource id, resolved against the item view's context.
            detailItemView.setName(context.getString(state.name))
            detailItemView.setValue(state.value)
            detailItemView.setIcon(state.icon)
            detailItemView.setNightMode(nightMode)
            detailItemView.setLocked(locked)
        }
    }

    companion object {

        val DIFF_CALLBACK: DiffUtil.ItemCallback<DayDetailItemViewState> =
            object : DiffUtil.ItemCallback<DayDetailItemViewState>() {

                // Whole-value equality also serves as identity, so a row whose value text changes
                // counts as removed and re-added, not updated in place.
                override fun areItemsTheSame(
                    oldItem: DayDetailItemViewState,
                    newItem: DayDetailItemViewState
                ): Boolean {
                    return oldItem == newItem
                }

                override fun areContentsTheSame(
                    oldItem: DayDetailItemViewState,
                    newItem: DayDetailItemViewState
                ): Boolean {
                    return oldItem == newItem
                }
            }
    }
}
