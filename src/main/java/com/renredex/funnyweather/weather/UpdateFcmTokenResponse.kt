/*
 * Wraps a single fcmToken string, with the same shape as UpdateFcmTokenRequest.
 */
package com.renredex.funnyweather.weather

data class UpdateFcmTokenResponse(val fcmToken: String)
