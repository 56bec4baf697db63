/*
 * Counts app opens in private shared preferences and, once the count reaches a configured
 * threshold, asks the user once to rate the app. initialize must run first on each open: it
 * snapshots the stored values, bumps the persisted open count and, when the prompt is due, starts
 * fetching a Play review token in the background. show reads that snapshot and either launches the
 * in-app review with the fetched token or, when a legacy configuration was given, shows two
 * chained dialogs that end in a store link. Either path records that the prompt was shown, which
 * then blocks it for good.
 */
package com.renredex.ratingprompt

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.appcompat.app.AlertDialog
import com.google.android.play.core.review.ReviewInfo
import com.google.android.play.core.review.ReviewManager
import com.google.android.play.core.review.ReviewManagerFactory

class RatingPrompt {

    data class Configuration(
        val showConfiguration: ShowConfiguration,
        val legacyPrompt: LegacyPromptConfiguration? = null
    )

    /**
     * numOpensThreshold is the open on which the prompt may first appear, counting that open; a
     * value of 1 or lower allows it on the first open.
     */
    data class ShowConfiguration(val numOpensThreshold: Int)
    data class LegacyPromptConfiguration(
        val rateDialogTitle: String,
        val rateDialogMessage: String,
        val preDialogTitle: String,
        val preDialogMessage: String
    )

    companion object {
        const val SHARED_PREFS_NAME = "ratingprompt"
        const val SHARED_PREFS_KEY_NUM_OPENS = "num_opens"
        const val SHARED_PREFS_KEY_PROMPT_SHOWN = "prompt_shown"
        const val PLAY_STORE_LINK_BASE = "market://details?id="
    }

    interface RatingPromptListener {
        fun promptShown(legacy: Boolean)
        fun userRated()
    }

    data class ShowPrefs(val numOpens: Int, val shown: Boolean)

    private val persistence = RatingPromptPersistence()
    private var listener: RatingPromptListener? = null
    var showConfig: ShowConfiguration? = null
    /**
     * Snapshot taken in initialize, so it holds the count from before the current open.
     */
    private var showPrefs: ShowPrefs? = null
    private var reviewManager: ReviewManager? = null
    /**
     * Filled asynchronously; stays null if the request fails or has not finished by the time show
     * runs.
     */
    private var reviewInfo: ReviewInfo? = null
    private var legacyPromptConfig: LegacyPromptConfiguration? = null

    fun initialize(
        context: Context,
        config: Configuration,
        listener: RatingPromptListener? = null
    ) {
        this.reviewManager = ReviewManagerFactory.create(context)
        this.showConfig = config.showConfiguration
        this.legacyPromptConfig = config.legacyPrompt
        this.listener = listener
        val prefs = persistence.loadPrefs(context)
        showPrefs = prefs
        persistence.persistNumOpens(context, prefs.numOpens + 1)
        // Checked against the count from before this open, hence the "- 1" in shouldShow
        if (shouldShow(config.showConfiguration, prefs)) {
            reviewManager?.requestReviewFlow()?.addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    reviewInfo = task.result
                }
            }
        }
    }


    fun show(activity: Activity) {
        // Both values are set only by initialize, so calling show before it throws.
        val showConfig = this.showConfig!!
        val showPrefs = this.showPrefs!!

        if (shouldShow(showConfig, showPrefs)) {
            val legacyPromptConfig = this.legacyPromptConfig

            if (legacyPromptConfig == null) {
                val reviewInfo = reviewInfo
                // If the token has not arrived, nothing is shown or recorded and the prompt stays
                // due.
                if (reviewInfo != null) {
                    reviewManager?.launchReviewFlow(activity, reviewInfo)
                    this.showPrefs = persistence.persistPromptShown(activity)
                    listener?.promptShown(false)
                }
                // Cleared after each attempt so a token is launched at most once; a request that
                // is still pending may fill it again.
                this.reviewInfo = null
            } else {
                showLegacyPrompt(activity)
                // The prompt is recorded as shown as soon as the first dialog opens, whatever the
                // user answers.
                this.showPrefs = persistence.persistPromptShown(activity)
                listener?.promptShown(true)
            }

        }
    }

    private fun showLegacyPrompt(activity: Activity) {
        val legacyPromptConfig = this.legacyPromptConfig ?: return
        val packageName = activity.packageName
        // Built first but shown only from the positive button of the pre-dialog below.
        val rateDialog = androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(legacyPromptConfig.rateDialogTitle)
            .setMessage(legacyPromptConfig.rateDialogMessage)
            .setPositiveButton(
                "Yes"
            ) { _, _ ->
                listener?.userRated()
                // A device with no app for the store link just closes the dialog.
                try {
                    activity.startActivity(Intent(
                        Intent.ACTION_VIEW,
                        Uri.parse("$PLAY_STORE_LINK_BASE$packageName")
                    ))
                } catch (e: ActivityNotFoundException) {
                }

            }
            .setNegativeButton(
                "No"
            ) { _, _ -> }
            .create()

        androidx.appcompat.app.AlertDialog.Builder(activity)
            .setTitle(legacyPromptConfig.preDialogTitle)
            .setMessage(legacyPromptConfig.preDialogMessage)
            .setPositiveButton(
                "Yes"
            ) { _, _ ->  rateDialog.show()}
            .setNegativeButton(
                "No"
            ) { _, _ -> }
            .show()

    }

    private fun shouldShow(showConfig: ShowConfiguration, showPrefs: ShowPrefs): Boolean {
        return when {
            showPrefs.shown -> false
            // Example: with threshold 3, opens one and two have snapshot counts 0 and 1, so the
            // third open, with snapshot 2, is the first to pass.
            showPrefs.numOpens >= showConfig.numOpensThreshold - 1 -> true
            else -> false
        }
    }

}
