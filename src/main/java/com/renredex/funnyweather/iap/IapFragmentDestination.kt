package com.renredex.funnyweather.iap

/**
 * Where the paywall goes when it closes: back to the previous screen or on to the weather screen.
 */
enum class IapFragmentDestination {
    POP_UP,
    MAIN_WEATHER
}
