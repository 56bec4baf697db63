/*
 * Carries the paywall screen's two navigation arguments and converts them to and from a Bundle or
 * a SavedStateHandle under the keys "destination" and "source". Writers check Parcelable before
 * Serializable, and the enums are Serializable, so that branch is the one used. Readers fall back
 * to POP_UP and Embedded when a key is absent, but throw when a key is present with a null value.
 * A Bundle written by toBundle or by AboutFragmentDirections reads back through fromBundle to
 * equal arguments.
 */
package com.renredex.funnyweather.iap

import android.os.Bundle
import android.os.Parcelable
import androidx.lifecycle.SavedStateHandle
import androidx.navigation.NavArgs
import java.io.Serializable

/**
 * Defaults (POP_UP, Embedded) apply whenever a key is absent from the Bundle or SavedStateHandle.
 */
data class IapFragmentArgs(
    val destination: IapFragmentDestination = IapFragmentDestination.POP_UP,
    val source: IapFragmentSource = IapFragmentSource.Embedded
) : NavArgs {
    /**
     * Each key is written only when its branch matches. The enums always match Serializable, so
     * both keys are present in the result.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toBundle(): Bundle {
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

    /**
     * Mirrors toBundle for a SavedStateHandle, using the same keys and branch order, so
     * fromSavedStateHandle reads its result back unchanged.
     */
    @Suppress("CAST_NEVER_SUCCEEDS")
    fun toSavedStateHandle(): SavedStateHandle {
        val result = SavedStateHandle()
        if (Parcelable::class.java.isAssignableFrom(IapFragmentDestination::class.java)) {
            result.set("destination", this.destination as Parcelable)
        }
        else if (Serializable::class.java.isAssignableFrom(IapFragmentDestination::class.java)) {
            result.set("destination", this.destination as Serializable)
        }
        if (Parcelable::class.java.isAssignableFrom(IapFragmentSource::class.java)) {
            result.set("source", this.source as Parcelable)
        }
        else if (Serializable::class.java.isAssignableFrom(IapFragmentSource::class.java)) {
            result.set("source", this.source as Serializable)
        }
        return result
    }

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): IapFragmentArgs {
            // The classLoader is set so the Bundle can rebuild values of the app's own classes
            // when it reads them.
            bundle.classLoader = IapFragmentArgs::class.java.classLoader
            val __destination : IapFragmentDestination?
            if (bundle.containsKey("destination")) {
                if (Parcelable::class.java.isAssignableFrom(IapFragmentDestination::class.java) ||
                        Serializable::class.java.isAssignableFrom(IapFragmentDestination::class.java)) {
                    // The cast allows null, so a stored null reaches the check below, while a
                    // value of another type throws ClassCastException here.
                    __destination = bundle.get("destination") as IapFragmentDestination?
                } else {
                    throw UnsupportedOperationException(IapFragmentDestination::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // A present key holding null is an error, not a default. For example,
                // {"destination": null} throws, while a Bundle without the key yields POP_UP.
                if (__destination == null) {
                    throw IllegalArgumentException("Argument \"destination\" is marked as non-null but was passed a null value.")
                }
            } else {
                __destination = IapFragmentDestination.POP_UP
            }
            val __source : IapFragmentSource?
            if (bundle.containsKey("source")) {
                if (Parcelable::class.java.isAssignableFrom(IapFragmentSource::class.java) ||
                        Serializable::class.java.isAssignableFrom(IapFragmentSource::class.java)) {
                    __source = bundle.get("source") as IapFragmentSource?
                } else {
                    throw UnsupportedOperationException(IapFragmentSource::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__source == null) {
                    throw IllegalArgumentException("Argument \"source\" is marked as non-null but was passed a null value.")
                }
            } else {
                __source = IapFragmentSource.Embedded
            }
            // Both values are non-null at this point: each was either read and null-checked or set
            // to its default.
            return IapFragmentArgs(__destination, __source)
        }

        @JvmStatic
        fun fromSavedStateHandle(savedStateHandle: SavedStateHandle): IapFragmentArgs {
            val __destination : IapFragmentDestination?
            if (savedStateHandle.contains("destination")) {
                if (Parcelable::class.java.isAssignableFrom(IapFragmentDestination::class.java) ||
                        Serializable::class.java.isAssignableFrom(IapFragmentDestination::class.java)) {
                    // The type of the value read from the handle is inferred from the declared
                    // variable.
                    __destination = savedStateHandle["destination"]
                } else {
                    throw UnsupportedOperationException(IapFragmentDestination::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                // As with the Bundle, a present key holding null throws instead of falling back to
                // POP_UP.
                if (__destination == null) {
                    throw IllegalArgumentException("Argument \"destination\" is marked as non-null but was passed a null value")
                }
            } else {
                __destination = IapFragmentDestination.POP_UP
            }
            val __source : IapFragmentSource?
            if (savedStateHandle.contains("source")) {
                if (Parcelable::class.java.isAssignableFrom(IapFragmentSource::class.java) ||
                        Serializable::class.java.isAssignableFrom(IapFragmentSource::class.java)) {
                    __source = savedStateHandle["source"]
                } else {
                    throw UnsupportedOperationException(IapFragmentSource::class.java.name +
                            " must implement Parcelable or Serializable or must be an Enum.")
                }
                if (__source == null) {
                    throw IllegalArgumentException("Argument \"source\" is marked as non-null but was passed a null value")
                }
            } else {
                __source = IapFragmentSource.Embedded
            }
            return IapFragmentArgs(__destination, __source)
        }
    }
}
