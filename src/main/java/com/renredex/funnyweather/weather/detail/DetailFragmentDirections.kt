/*
 * Builds the navigation action from the detail screen to the in-app purchase screen. The
 * companion's factory returns a private NavDirections holding a destination and a source, for use
 * with NavController.navigate. Its arguments getter builds a new Bundle on each access. That
 * Bundle stores each enum under "destination" and "source" as Parcelable or Serializable,
 * depending on which interface its class implements.
 */
package com.renredex.funnyweather.weather.detail

import android.os.Bundle
import android.os.Parcelable
import androidx.navigation.NavDirections
import com.renredex.funnyweather.R
import com.renredex.funnyweather.iap.IapFragmentDestination
import com.renredex.funnyweather.iap.IapFragmentSource
import java.io.Serializable

/**
 * The private constructor leaves the companion factory as the only entry point.
 */
class DetailFragmentDirections private constructor() {
    companion object {
        /**
         * The defaults, POP_UP and Embedded, match the data class's own, so a call with no
         * arguments equals one passing them explicitly.
         */
        fun actionDetailFragmentToIapFragment(destination: IapFragmentDestination =
                IapFragmentDestination.POP_UP, source: IapFragmentSource = IapFragmentSource.Embedded):
                NavDirections = ActionDetailFragmentToIapFragment(destination, source)
    }

    private data class ActionDetailFragmentToIapFragment(
        val destination: IapFragmentDestination = IapFragmentDestination.POP_UP,
        val source: IapFragmentSource = IapFragmentSource.Embedded
    ) : NavDirections {
        override val actionId: Int = R.id.action_detailFragment_to_iapFragment

        @Suppress("CAST_NEVER_SUCCEEDS")
        override val arguments: Bundle
            get() {
                val result = Bundle()
                if (Parcelable::class.java.isAssignableFrom(IapFragmentDestination::class.java)) {
                    result.putParcelable("destination", this.destination as Parcelable)
                }
                else if (Serializable::class.java.isAssignableFrom(IapFragmentDestination::class.java)) {
                    result.putSerializable("destination", this.destination as Serializable)
                }
                if (Parcelable::class.java.isAssignableFrom(IapFragmentSource::class.java)) {
                    result.putParcelable("source", this.source as Parcelable)
                }
                else if (Serializable::class.java.isAssignableFrom(IapFragmentSource::class.java)) {
                    result.putSerializable("source", this.source as Serializable)
                }
                return result
            }
    }
}
