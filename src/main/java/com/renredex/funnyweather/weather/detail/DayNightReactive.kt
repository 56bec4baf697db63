package com.renredex.funnyweather.weather.detail

/**
 * Implementers need only nightModeChanged; setNightMode delegates to it, so both entry points
 * always behave the same.
 */
interface DayNightReactive {

    /**
     * Invoked when night mode has changed.
     *
     * @param nightMode set to true if night mode is active, false otherwise
     */
    fun nightModeChanged(nightMode: Boolean)

    /**
     * Same as #nightModeChanged() and can be used as equivalent. Use the one that is more
     * appropriate based on context.
     *
     * @param nightMode set to true if night mode is active, false otherwise
     */
    fun setNightMode(nightMode: Boolean) {
        nightModeChanged(nightMode)
    }
}
