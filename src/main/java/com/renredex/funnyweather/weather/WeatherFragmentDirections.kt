/*
 * Builds the navigation requests for each route out of the weather screen; the private constructor
 * leaves only the companion factories. Routes without arguments get action-only directions. The
 * detail and in-app purchase routes get private data classes that hold their arguments and pack
 * them into a Bundle under fixed keys, so the receiving screen must read those same keys.
 */
package com.renredex.funnyweather.weather

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.renredex.funnyweather.R
import com.renredex.funnyweather.iap.IapFragmentDestination
import com.renredex.funnyweather.iap.IapFragmentSource
import com.renredex.funnyweather.weather.detail.DetailPeriod
import java.io.Serializable

class WeatherFragmentDirections private constructor() {
  companion object {
    fun actionWeatherFragmentToAboutFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_weatherFragment_to_aboutFragment)

    fun actionWeatherFragmentToSubmitPhraseFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_weatherFragment_to_submitPhraseFragment)

    /**
     * Called with no arguments, this gives destination POP_UP and source Embedded.
     */
    fun actionWeatherFragmentToIapFragment(destination: IapFragmentDestination =
        IapFragmentDestination.POP_UP, source: IapFragmentSource = IapFragmentSource.Embedded):
        NavDirections = ActionWeatherFragmentToIapFragment(destination, source)

    fun actionWeatherFragmentToConfigureWeatherServiceFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_weatherFragment_to_configureWeatherServiceFragment)

    fun actionWeatherFragmentToLocationManagerFragment(): NavDirections =
        ActionOnlyNavDirections(R.id.action_weatherFragment_to_locationManagerFragment)

    /**
     * Called with no arguments, this gives index 0 and period Day, which opens the first entry by
     * day.
     */
    fun actionWeatherFragmentToDetailFragment(index: Int = 0, period: DetailPeriod =
        DetailPeriod.Day): NavDirections = ActionWeatherFragmentToDetailFragment(index, period)
  }

  private data class ActionWeatherFragmentToDetailFragment(
    val index: Int = 0,
    val period: DetailPeriod = DetailPeriod.Day,
  ) : NavDirections {
    override val actionId: Int = R.id.action_weatherFragment_to_detailFragment

    override val arguments: Bundle
      get() {
        // A new Bundle is built on every read, so changes made to one returned Bundle never show
        // up in later reads.
        val result = Bundle()
        result.putInt("index", this.index)
        // The type check picks the Bundle writer: putParcelable if DetailPeriod is Parcelable,
        // otherwise putSerializable if it is Serializable; if it is neither, "period" is left out.
        if (Parcelable::class.java.isAssignableFrom(DetailPeriod::class.java)) {
          result.putParcelable("period", this.period as Parcelable)
        } else if (Serializable::class.java.isAssignableFrom(DetailPeriod::class.java)) {
          result.putSerializable("period", this.period as Serializable)
        }
        return result
      }
  }

  private data class ActionWeatherFragmentToIapFragment(
    val destination: IapFragmentDestination = IapFragmentDestination.POP_UP,
    val source: IapFragmentSource = IapFragmentSource.Embedded,
  ) : NavDirections {
    override val actionId: Int = R.id.action_weatherFragment_to_iapFragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        // Each argument is checked on its own, so destination and source may be written by
        // different Bundle methods.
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
