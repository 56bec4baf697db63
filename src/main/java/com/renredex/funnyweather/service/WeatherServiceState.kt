/*
 * Pairs an on/off flag with a location, as a Room row keyed by that location and as a Parcelable.
 * writeToParcel writes the flag as an int and then the location, and the Creator must read them
 * back in that same order.
 */
package com.renredex.funnyweather.service

import android.os.Parcel
import android.os.Parcelable
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.renredex.funnyweather.location.Location

@Entity(tableName = "weather_service_state")
data class WeatherServiceState(
    val enabled: Boolean,
    @PrimaryKey val location: Location
) : Parcelable {

    class Creator : Parcelable.Creator<WeatherServiceState> {
        override fun createFromParcel(parcel: Parcel): WeatherServiceState {
            // Any nonzero int reads as true, while writeToParcel only ever writes 1 or 0.
            val enabled = parcel.readInt() != 0
            val location = Location.CREATOR.createFromParcel(parcel)
            return WeatherServiceState(enabled, location)
        }

        override fun newArray(size: Int): Array<WeatherServiceState?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<WeatherServiceState> = Creator()
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(if (enabled) 1 else 0)
        location.writeToParcel(parcel, flags)
    }
}
