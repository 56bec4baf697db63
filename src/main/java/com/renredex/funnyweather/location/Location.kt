package com.renredex.funnyweather.location

import android.os.Parcel
import android.os.Parcelable

/**
 * A saved place. As a data class two locations with the same name and coordinates are equal, so
 * it works as a map key and in list comparisons.
 */
data class Location(val name: String, val lat: Double, val lon: Double) : Parcelable {

    override fun describeContents(): Int {
        return 0
    }

    /**
     * Write order must match createFromParcel: name, lat, lon.
     */
    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(name)
        out.writeDouble(lat)
        out.writeDouble(lon)
    }

    companion object CREATOR : Parcelable.Creator<Location> {
        override fun createFromParcel(parcel: Parcel): Location {
            return Location(parcel.readString() ?: "", parcel.readDouble(), parcel.readDouble())
        }

        override fun newArray(size: Int): Array<Location?> {
            return arrayOfNulls(size)
        }
    }
}
