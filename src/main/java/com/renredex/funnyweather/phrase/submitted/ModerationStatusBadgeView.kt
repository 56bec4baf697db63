/*
 * Draws a coloured badge for a moderation status string. Assigning status looks up a label, a text
 * colour resource and a background drawable, then applies all three together. Matching is exact
 * and case-sensitive against the lowercase constants. An unknown value gets an empty label with
 * the pending colours.
 */
package com.renredex.funnyweather.phrase.submitted

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import com.renredex.funnyweather.R

class ModerationStatusBadgeView(context: Context, attrs: AttributeSet?) : ConstraintLayout(context, attrs) {

    /**
     * Kotlin writes this initial value straight to the backing field, so the setter does not run
     * during construction. The init block applies the styling instead.
     */
    var status: String = "PENDING"
        set(value) {
            field = value
            nameTextView.text = getLabel(value)
            nameTextView.setTextColor(ContextCompat.getColor(context, getForegroundColor(value)))
            setBackgroundResource(getBackgroundDrawable(value))
        }

    private val nameTextView: TextView

    /**
     * inflate must run before findViewById, which searches the badge's inflated children. The init
     * block sets the colours and the background but no label text.
     */
    init {
        inflate(context, R.layout.moderation_status_badge, this)
        setBackgroundResource(getBackgroundDrawable(status))
        nameTextView = findViewById(R.id.nameTextView)
        nameTextView.setTextColor(ContextCompat.getColor(context, getForegroundColor(status)))
    }

    companion object {
        const val MODERATION_STATUS_PENDING = "pending"
        private const val MODERATION_STATUS_REJECTED = "rejected"
        private const val MODERATION_STATUS_APPROVED = "approved"
        private const val MODERATION_STATUS_DUPLICATE = "duplicate"

        /**
         * Example: "approved" maps to "APPROVED", while "Approved" or any other unmatched string
         * falls to else and yields an empty label.
         */
        private fun getLabel(status: String): String = when(status) {
            MODERATION_STATUS_APPROVED -> "APPROVED"
            MODERATION_STATUS_REJECTED -> "REJECTED"
            MODERATION_STATUS_DUPLICATE -> "DUPLICATE"
            MODERATION_STATUS_PENDING -> "PENDING"
            else -> ""
        }

        private fun getForegroundColor(status: String): Int = when(status) {
            MODERATION_STATUS_APPROVED -> R.color.color_status_foreground_approved
            MODERATION_STATUS_REJECTED -> R.color.color_status_foreground_rejected
            MODERATION_STATUS_DUPLICATE -> R.color.color_status_foreground_duplicate
            MODERATION_STATUS_PENDING -> R.color.color_status_foreground_pending
            else -> R.color.color_status_foreground_pending
        }

        private fun getBackgroundDrawable(status: String): Int = when(status) {
            MODERATION_STATUS_APPROVED -> R.drawable.status_badge_bg_approved
            MODERATION_STATUS_REJECTED -> R.drawable.status_badge_bg_rejected
            MODERATION_STATUS_DUPLICATE -> R.drawable.status_badge_bg_duplicate
            MODERATION_STATUS_PENDING -> R.drawable.status_badge_bg_pending
            else -> R.drawable.status_badge_bg_pending
        }
    }
}
