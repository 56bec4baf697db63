/*
 * Reads and writes the open count and the shown flag in one private shared preferences file whose
 * name and keys come from RatingPrompt's companion object.
 */
package com.renredex.ratingprompt

import android.content.Context
import android.content.Context.MODE_PRIVATE
import com.renredex.ratingprompt.RatingPrompt.Companion.SHARED_PREFS_KEY_NUM_OPENS
import com.renredex.ratingprompt.RatingPrompt.Companion.SHARED_PREFS_KEY_PROMPT_SHOWN
import com.renredex.ratingprompt.RatingPrompt.Companion.SHARED_PREFS_NAME
import com.renredex.ratingprompt.RatingPrompt.ShowPrefs

class RatingPromptPersistence {

    /**
     * Overwrites the stored count; the caller does the increment.
     */
    fun persistNumOpens(context: Context, numOpens: Int) {
        context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit()
            .putInt(SHARED_PREFS_KEY_NUM_OPENS, numOpens)
            .apply()
    }

    /**
     * apply updates the in-memory preferences at once and writes to disk later, so the loadPrefs
     * call right after already sees shown as true.
     */
    fun persistPromptShown(context: Context): ShowPrefs {
        context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE).edit()
            .putBoolean(SHARED_PREFS_KEY_PROMPT_SHOWN, true)
            .apply()
        return loadPrefs(context)
    }

    fun loadPrefs(context: Context): ShowPrefs {
        val sharedPreferences = context.getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE)
        // Missing keys default to zero opens and not shown, the state before any write.
        val numOpens = sharedPreferences.getInt(SHARED_PREFS_KEY_NUM_OPENS, 0)
        val shown = sharedPreferences.getBoolean(SHARED_PREFS_KEY_PROMPT_SHOWN, false)
        return ShowPrefs(numOpens, shown)
    }

}
