package com.renredex.paywall.user

import android.content.Context
import java.util.UUID

/**
 * A random UUID kept in shared preferences, replaced when a new one is asked for.
 */
class UuidUserIdGenerator(context: Context) : UserIdGenerator {

    companion object {
        private const val SHARED_PREFS_NAME = "paywall"
        private const val SHARED_PREFS_KEY_USER_ID = "user_id"
    }

    private val sharedPreferences =
        context.getSharedPreferences(SHARED_PREFS_NAME, Context.MODE_PRIVATE)

    /** Locked so two first calls at once (an event and the paywall load) keep one id. */
    override suspend fun get(forceNew: Boolean): String = synchronized(sharedPreferences) get@{
        val stored = sharedPreferences.getString(SHARED_PREFS_KEY_USER_ID, null)
        if (stored != null && !forceNew) {
            return@get stored
        }
        val userId = UUID.randomUUID().toString()
        sharedPreferences.edit().putString(SHARED_PREFS_KEY_USER_ID, userId).apply()
        userId
    }
}
