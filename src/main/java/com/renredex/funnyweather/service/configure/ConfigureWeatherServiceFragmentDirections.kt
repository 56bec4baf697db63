/*
 * Builds the navigation action from the configure screen to IapFragment. The companion factory
 * returns a private data class holding the destination and source, which default to POP_UP and
 * Embedded, and its arguments getter packs both into a Bundle under the keys destination and
 * source.
 */
package com.renredex.funnyweather.service.configure

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.renredex.funnyweather.R
import com.renredex.funnyweather.iap.IapFragmentDestination
import com.renredex.funnyweather.iap.IapFragmentSource
import java.io.Serializable

class ConfigureWeatherServiceFragmentDirections private constructor() {
  companion object {
    fun actionConfigureWeatherServiceFragmentToIapFragment(
      destination: IapFragmentDestination = IapFragmentDestination.POP_UP,
      source: IapFragmentSource = IapFragmentSource.Embedded,
    ): NavDirections = ActionConfigureWeatherServiceFragmentToIapFragment(destination, source)
  }

  private data class ActionConfigureWeatherServiceFragmentToIapFragment(
    public val destination: IapFragmentDestination = IapFragmentDestination.POP_UP,
    public val source: IapFragmentSource = IapFragmentSource.Embedded,
  ) : NavDirections {
    /**
     * Resource id of the graph action that the navigation controller follows for these directions.
     */
    override val actionId: Int = R.id.action_configureWeatherServiceFragment_to_iapFragment

    override val arguments: Bundle
      @SuppressWarnings("CheckResult")
      get() {
        // A new Bundle is built on every read of arguments.
        val result = Bundle()
        // Parcelable is checked before Serializable, and a type that is neither leaves its key out
        // of the Bundle entirely.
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
