package com.renredex.funnyweather.user

import android.content.Context
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * The user's identity towards the backend: an id made once and kept in shared preferences, and
 * the access token stored beside it (null until one is stored).
 */
class UserRepository(context: Context) {

    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    suspend fun getId(): String = withContext(Dispatchers.IO) {
        synchronized(this@UserRepository) {
            prefs.getString(KEY_ID, null)
                ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_ID, it).commit() }
        }
    }

    suspend fun getToken(): String? = withContext(Dispatchers.IO) {
        prefs.getString(KEY_TOKEN, null)
    }

    companion object {
        private const val PREFS_NAME = "user"
        private const val KEY_ID = "id"
        private const val KEY_TOKEN = "token"
    }
}
