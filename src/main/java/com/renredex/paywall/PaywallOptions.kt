package com.renredex.paywall

/**
 * Settings of a [PaywallService]: the app's id and version sent to the backend at [url], how the
 * user id is made, and debug mode (on whenever [debugMode] is not null).
 */
data class PaywallOptions(
    val appId: String,
    val appVersionCode: Int,
    val url: String,
    val userIdGenerationOptions: UserIdGenerationOptions = UserIdGenerationOptions(),
    val debugMode: DebugModeOptions? = null
)

data class UserIdGenerationOptions(
    val generationStrategy: UserIdGenerationStrategy = UserIdGenerationStrategy.AdId
)

/**
 * With [newUserEveryRequest], every paywall load uses a new user id.
 */
data class DebugModeOptions(val newUserEveryRequest: Boolean = false)

enum class UserIdGenerationStrategy {
    AdId,
    Uuid
}
