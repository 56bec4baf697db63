package com.renredex.paywall.user

/**
 * Gives the id the paywall backend knows the user by; [forceNew] asks for a new one.
 */
interface UserIdGenerator {
    suspend fun get(forceNew: Boolean): String
}
