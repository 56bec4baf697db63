/*
 * Holds the current onboarding step index and whether onboarding is finished, and packs both into
 * a Parcel so the state can travel in a Bundle.
 */
package com.renredex.funnyweather.onboarding

import android.os.Parcel
import android.os.Parcelable

data class OnboardingState(val stepIndex: Int, val completed: Boolean) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * stepIndex is written before completed, and createFromParcel reads them in that order;
     * changing one order without the other swaps the fields.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.apply {
            writeInt(stepIndex)
            if (completed) {
                writeInt(1)
            } else {
                writeInt(0)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<OnboardingState> {
        override fun createFromParcel(parcel: Parcel): OnboardingState {
            // Any non-zero int reads back as true.
            return OnboardingState(parcel.readInt(), parcel.readInt() != 0)
        }

        override fun newArray(size: Int): Array<OnboardingState?> {
            return arrayOfNulls(size)
        }
    }
}
