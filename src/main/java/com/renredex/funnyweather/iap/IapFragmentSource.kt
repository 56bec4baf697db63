package com.renredex.funnyweather.iap

/**
 * Where the paywall was opened from; its name is sent with the IAP analytics events.
 */
enum class IapFragmentSource {
    Embedded,
    Onboarding,
    UpgradeButton,
    About,
    Day,
    Hour,
    Widget
}
