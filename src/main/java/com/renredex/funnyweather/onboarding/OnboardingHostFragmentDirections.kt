/*
 * Builds the navigation actions that leave the onboarding host: one goes to the weather screen
 * with no arguments, and one goes to the in-app purchase screen with a destination and a source.
 * The companion functions are the only way in, because the outer class cannot be constructed and
 * the action type that carries arguments is private. The navigation library reads actionId and
 * arguments from the NavDirections they return.
 */
package com.renredex.funnyweather.onboarding

import android.os.Bundle
import android.os.Parcelable

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections

import com.renredex.funnyweather.R
import com.renredex.funnyweather.iap.IapFragmentDestination
import com.renredex.funnyweather.iap.IapFragmentSource

import java.io.Serializable

class OnboardingHostFragmentDirections private constructor() {
  companion object {
    fun actionOnboardingHostFragmentToWeatherFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_onboardingHostFragment_to_weatherFragment)

    fun actionOnboardingHostFragmentToIapFragment(
      destination: IapFragmentDestination = IapFragmentDestination.MAIN_WEATHER,
      source: IapFragmentSource = IapFragmentSource.Embedded
    ): NavDirections = ActionOnboardingHostFragmentToIapFragment(destination, source)
  }

  private data class ActionOnboardingHostFragmentToIapFragment(
    val destination: IapFragmentDestination = IapFragmentDestination.MAIN_WEATHER,
    val source: IapFragmentSource = IapFragmentSource.Embedded
  ) : NavDirections {
    override val actionId: Int = R.id.action_onboardingHostFragment_to_iapFragment

    @Suppress("UNCHECKED_CAST")
    override val arguments: Bundle
      get() {
        val result = Bundle()
        // The storage method for each value is chosen at run time. The Parcelable check runs
        // first, so a type that is both Parcelable and Serializable is stored as a Parcelable. A
        // type that is neither is left out, and its key is then missing from the Bundle.
        if (Parcelable::class.java.isAssignableFrom(IapFragmentDestination::class.java)) {
          result.putParcelable("destination", this.destination as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(IapFragmentDestination::class.java)) {
          result.putSerializable("destination", this.destination as Serializable)
        }
        if (Parcelable::class.java.isAssignableFrom(IapFragmentSource::class.java)) {
          result.putParcelable("source", this.source as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(IapFragmentSource::class.java)) {
          result.putSerializable("source", this.source as Serializable)
        }
        return result
      }
  }
}
