/*
 * Builds the options the paywall service is created with: a fixed app id and version code, a
 * backend URL taken from the BACKEND_URL_PROPERTY system property when it is set and a built-in
 * default otherwise, and user ids derived from the advertising id.
 */
package com.renredex.funnyweather.iap

import com.renredex.funnyweather.weather.BACKEND_URL_PROPERTY
import com.renredex.paywall.PaywallOptions
import com.renredex.paywall.UserIdGenerationOptions
import com.renredex.paywall.UserIdGenerationStrategy

private const val PAYWALL_APP_ID = "funnyweather"
private const val PAYWALL_APP_VERSION_CODE = 1

fun buildPaywallConfig(): PaywallOptions = PaywallOptions(
    appId = PAYWALL_APP_ID,
    appVersionCode = PAYWALL_APP_VERSION_CODE,
    url = System.getProperty(BACKEND_URL_PROPERTY) ?: "https://api.service.example/",
    userIdGenerationOptions = UserIdGenerationOptions(UserIdGenerationStrategy.AdId)
)
