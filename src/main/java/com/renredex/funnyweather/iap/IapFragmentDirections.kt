/*
 * Provides the paywall's one navigation action, to the weather screen, which carries no arguments.
 */
package com.renredex.funnyweather.iap

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.renredex.funnyweather.R

class IapFragmentDirections private constructor() {
  companion object {
    fun actionIapFragmentToWeatherFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_iapFragment_to_weatherFragment)
  }
}
