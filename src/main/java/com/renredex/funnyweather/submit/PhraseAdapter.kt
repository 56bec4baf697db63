/*
 * Shows phrases in a RecyclerView, one row per Phrase with its text, like count, moderation badge
 * and weather condition label. The owner sets hideStatus and onUnlikeButtonClick and then submits
 * lists, which DiffUtil compares with the callback below; each row reads both settings when it is
 * bound.
 */
package com.renredex.funnyweather.submit

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.content.res.ResourcesCompat
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import com.renredex.funnyweather.R
import com.renredex.funnyweather.model.Phrase
import com.renredex.funnyweather.model.WeatherCondition
import com.renredex.funnyweather.phrase.submitted.ModerationStatusBadgeView
import com.renredex.funnyweather.util.setThrottleOnClickListener
import com.google.android.material.button.MaterialButton
import java.text.NumberFormat

class PhraseAdapter : ListAdapter<Phrase, PhraseAdapter.PhraseViewHolder>(DIFF_CALLBACK) {
    /**
     * Called with the row's phrase on every tap of the like button, whether or not the phrase is
     * liked; null means taps do nothing.
     */
    var onUnlikeButtonClick: ((Phrase) -> Unit)? = null
    /**
     * Read in bind, so a change only reaches rows when they are bound again.
     */
    var hideStatus: Boolean = false

    companion object {
        val DIFF_CALLBACK = object : DiffUtil.ItemCallback<Phrase>() {
            // Identity is full equality, so a phrase whose likes or status changed counts as a new
            // item and is removed and inserted rather than updated in place.
            override fun areItemsTheSame(oldItem: Phrase, newItem: Phrase): Boolean = oldItem == newItem
            override fun areContentsTheSame(oldItem: Phrase, newItem: Phrase): Boolean = oldItem == newItem
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): PhraseViewHolder {
        val itemView = LayoutInflater.from(parent.context).inflate(R.layout.phrase_list_item, parent, false)
        return PhraseViewHolder(itemView)
    }

    override fun onBindViewHolder(holder: PhraseViewHolder, position: Int) {
        holder.bind(getItem(position))
    }

    inner class PhraseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val phraseTextView: TextView = itemView.findViewById(R.id.phraseTextView)
        private val conditionTextView: TextView = itemView.findViewById(R.id.conditionTextView)
        private val statusBadge: ModerationStatusBadgeView = itemView.findViewById(R.id.moderationStatusBadgeView)
        private val likeButton: MaterialButton = itemView.findViewById(R.id.likeButton)

        fun bind(phrase: Phrase) {
            phraseTextView.text = phrase.text
            likeButton.icon = ResourcesCompat.getDrawable(
                likeButton.resources,
                if (phrase.likedByUser == true) {
                    R.drawable.ic_heart_filled_small
                } else {
                    R.drawable.ic_heart_outline_small
                },
                null
            )
            // A null like count shows as 0, and the number is grouped by the default locale, e.g.
            // 1234 becomes 1,234 in a US locale.
            likeButton.text = NumberFormat.getInstance().format(phrase.likes ?: 0)
            likeButton.setThrottleOnClickListener {
                onUnlikeButtonClick?.invoke(phrase)
            }

            if (hideStatus) {
                statusBadge.visibility = View.GONE
            } else {
                statusBadge.visibility = View.VISIBLE
            }
            // A phrase with no status shows the pending badge.
            statusBadge.status = phrase.status ?: ModerationStatusBadgeView.MODERATION_STATUS_PENDING

            val condition = WeatherCondition.fromId(phrase.condition)
            // An id that fromId does not resolve shows MISC.
            conditionTextView.text = condition?.displayName?.uppercase() ?: "MISC"
        }
    }
}
