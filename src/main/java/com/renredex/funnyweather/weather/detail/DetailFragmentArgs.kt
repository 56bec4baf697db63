/*
 * Carries the detail screen's two navigation arguments, an index and a DetailPeriod, and converts
 * them to and from a Bundle or a SavedStateHandle under the keys "index" and "period". Writing
 * picks putParcelable or putSerializable by checking at runtime which interface DetailPeriod
 * implements. Reading checks the same interfaces before casting the stored value back. A missing
 * key falls back to the constructor defaults, 0 and DetailPeriod.Day. A present "period" key
 * holding null throws IllegalArgumentException.
 */
package com.renredex.funnyweather.weather.detail

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable

data class DetailFragmentArgs(
    val index: Int = 0,
    val period: DetailPeriod = DetailPeriod.Day
) : NavArgs {
    /**
     * Each cast runs only inside a branch where isAssignableFrom has confirmed DetailPeriod
     * implements that interface.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
        val result = Bundle()
        result.putInt("index", this.index)
        // If DetailPeriod implements neither interface, no "period" entry is written, and
        // fromBundle then falls back to DetailPeriod.Day.
        if (Parcelable::class.java.isAssignableFrom(DetailPeriod::class.java)) {
            result.putParcelable("period", this.period as Parcelable)
        }
        else if (Serializable::class.java.isAssignableFrom(DetailPeriod::class.java)) {
            result.putSerializable("period", this.period as Serializable)
        }
        return result
    }

    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        result.set("index", this.index)
        if (Parcelable::class.java.isAssignableFrom(DetailPeriod::class.java)) {
            result.set("period", this.period as Parcelable)
        }
        else if (Serializable::class.java.isAssignableFrom(DetailPeriod::class.java)) {
            result.set("period", this.period as Serializable)
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): DetailFragmentArgs {
            // Sets the class loader so that a parcelled period can be rebuilt as this app's
            // DetailPeriod class when the Bundle is read.
            bundle.classLoader = DetailFragmentArgs::class.java.classLoader
            val __index : Int
            if (bundle.containsKey("index")) {
                // getInt returns a primitive, so index can't be null on this path, unlike in
                // fromSavedStateHandle.
                __index = bundle.getInt("index")
            } else {
                __index = 0
            }
            val __period : DetailPeriod?
            if (bundle.containsKey("period")) {
                if (Parcelable::class.java.isAssignableFrom(DetailPeriod::class.java) ||
                        Serializable::class.java.isAssignableFrom(DetailPeriod::class.java)) {
                    __period = bundle.get("period") as DetailPeriod?
                } else {
                    throw UnsupportedOperationException(DetailPeriod::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A key that exists with a null value is rejected rather than defaulted; only an
                // absent key yields DetailPeriod.Day.
                if (__period == null) {
                    throw IllegalArgumentException("Argument \"period\" is marked as non-null but was passed a null value.")
                }
            } else {
                __period = DetailPeriod.Day
            }
            return DetailFragmentArgs(__index, __period)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): DetailFragmentArgs {
            val __index : Int?
            if (savedStateHandle.contains("index")) {
                __index = savedStateHandle["index"]
                // A stored null throws here, while an absent key gives 0 below.
                if (__index == null) {
                    throw IllegalArgumentException("Argument \"index\" of type integer does not support null " +
                            "values")
                }
            } else {
                __index = 0
            }
            val __period : DetailPeriod?
            if (savedStateHandle.contains("period")) {
                if (Parcelable::class.java.isAssignableFrom(DetailPeriod::class.java) ||
                        Serializable::class.java.isAssignableFrom(DetailPeriod::class.java)) {
                    __period = savedStateHandle["period"]
                } else {
                    throw UnsupportedOperationException(DetailPeriod::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__period == null) {
                    throw IllegalArgumentException("Argument \"period\" is marked as non-null but was passed a null value")
                }
            } else {
                __period = DetailPeriod.Day
            }
            return DetailFragmentArgs(__index, __period)
        }
    }
}
