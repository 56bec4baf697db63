/*
 * Builds the navigation action from the about screen to the paywall. It packs the destination and
 * source enums into the argument Bundle under the "destination" and "source" keys that
 * IapFragmentArgs.fromBundle reads back.
 */
package com.renredex.funnyweather.about

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.renredex.funnyweather.R
import com.renredex.funnyweather.iap.IapFragmentDestination
import com.renredex.funnyweather.iap.IapFragmentSource
import java.io.Serializable

class AboutFragmentDirections private constructor() {
  companion object {
    fun actionAboutFragmentToIapFragment(
      destination: IapFragmentDestination = IapFragmentDestination.POP_UP,
      source: IapFragmentSource = IapFragmentSource.Embedded
    ): NavDirections = ActionAboutFragmentToIapFragment(destination, source)
  }

  /**
   * Being a data class, two actions with equal arguments compare equal. The defaults match
   * IapFragmentArgs, so omitted arguments mean the same on both sides.
   */
  private data class ActionAboutFragmentToIapFragment(
    val destination: IapFragmentDestination = IapFragmentDestination.POP_UP,
    val source: IapFragmentSource = IapFragmentSource.Embedded
  ) : NavDirections {
    override val actionId: Int = R.id.action_aboutFragment_to_iapFragment

    override val arguments: Bundle
      get() {
        val result = Bundle()
        // The checks are on the declared enum classes, not on the values. Kotlin enums are
        // Serializable and not Parcelable, so both values are put with putSerializable.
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
