/*
 * Wraps a single fcmToken string, with the same shape as UpdateFcmTokenResponse.
 */
package com.renredex.funnyweather.weather

data class UpdateFcmTokenRequest(val fcmToken: String)
