/*
 * Checks that ModerationStatusBadgeView maps each lowercase status string to its label text and
 * foreground colour. One badge is reused for every case, so each assignment to status must fully
 * replace what the previous one set. The "APPROVED" and "spam" cases show that matching is
 * case-sensitive. They also show that any value outside the four known ones gives an empty label
 * with the pending colour.
 */
package com.renredex.funnyweather.phrase.submitted

import android.content.Context
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.test.core.app.ApplicationProvider
import com.renredex.funnyweather.AppTest
import com.renredex.funnyweather.R
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModerationStatusBadgeViewTest : AppTest() {

    @Test
    fun eachStatusGetsItsLabelAndColourAndUnknownOnesFallBackToPending() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        val badge = ModerationStatusBadgeView(context, null)
        val label = badge.findViewById<TextView>(R.id.nameTextView)
        val expected = listOf(
            "approved" to ("APPROVED" to R.color.color_status_foreground_approved),
            "rejected" to ("REJECTED" to R.color.color_status_foreground_rejected),
            "duplicate" to ("DUPLICATE" to R.color.color_status_foreground_duplicate),
            "pending" to ("PENDING" to R.color.color_status_foreground_pending),
            "APPROVED" to ("" to R.color.color_status_foreground_pending),
            "spam" to ("" to R.color.color_status_foreground_pending)
        )
        expected.forEach { (status, shown) ->
            badge.status = status
            // The status string is used as the assertion message, naming the case that failed.
            assertEquals(status, shown.first to ContextCompat.getColor(context, shown.second),
                label.text.toString() to label.currentTextColor)
        }
    }
}
