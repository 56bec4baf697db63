/*
 * Supplies the onboarding pages to a RecyclerView pager and lets each step choose its layout and
 * bind its own view. For each position the adapter asks the step for its viewType, inflates the
 * matching layout into a bare holder, and then passes that holder to the step's bind. ListAdapter
 * holds the list and diffs each newly submitted one with DIFF_CALLBACK.
 */
package com.renredex.funnyweather.onboarding

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

import com.renredex.funnyweather.R
import com.renredex.funnyweather.onboarding.views.OnboardingStep

class OnboardingPagerAdapter : ListAdapter<OnboardingStep<*>, OnboardingPagerAdapter.OnboardingViewHolder>(
        DIFF_CALLBACK
) {

    /**
     * Layouts are chosen by viewType alone, so a new kind of step needs a VIEW_TYPE constant
     * returned from its viewType and a matching branch here. attachToRoot is false so that
     * RecyclerView attaches the view itself.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OnboardingViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any other view type throws an Error, not an Exception.
        return when (viewType) {
            OnboardingStep.VIEW_TYPE_WELCOME -> {
                val view = inflater.inflate(R.layout.welcome_view, parent, false)
                OnboardingViewHolder(view)
            }
            OnboardingStep.VIEW_TYPE_PRIVACY -> {
                val view = inflater.inflate(R.layout.privacy_view, parent, false)
                OnboardingViewHolder(view)
            }
            OnboardingStep.VIEW_TYPE_PROFANITY -> {
                val view = inflater.inflate(R.layout.profanity_view, parent, false)
                OnboardingViewHolder(view)
            }
            OnboardingStep.VIEW_TYPE_LOCATION -> {
                val view = inflater.inflate(R.layout.add_location_view, parent, false)
                OnboardingViewHolder(view)
            }
            OnboardingStep.VIEW_TYPE_NOTIFICATION -> {
                val view = inflater.inflate(R.layout.notification_view, parent, false)
                OnboardingViewHolder(view)
            }
            else -> throw Error("Unrecognized view type: $viewType")
        }
    }

    /**
     * All view setup happens in the step's bind, which receives the holder.
     */
    override fun onBindViewHolder(holder: OnboardingViewHolder, position: Int) {
        getItem(position).bind(holder)
    }

    override fun getItemViewType(position: Int): Int {
        return getItem(position).viewType
    }

    class OnboardingViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView)

    companion object {
        /**
         * Both checks compare with equals, so a step whose contents change counts as a different
         * item and is removed and inserted rather than updated in place.
         */
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<OnboardingStep<*>>() {
            override fun areItemsTheSame(
                oldItem: OnboardingStep<*>,
                newItem: OnboardingStep<*>
            ): Boolean = oldItem == newItem

            override fun areContentsTheSame(
                oldItem: OnboardingStep<*>,
                newItem: OnboardingStep<*>
            ): Boolean = oldItem == newItem
        }
    }
}
