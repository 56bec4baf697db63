/*
 * Carries one widget's id, location, last refresh attempt and last state, and flattens them to a
 * Parcel by hand. createFromParcel must read in the exact order writeToParcel writes: the id, then
 * the Location's fields, then each nullable field as an int flag with its value after it only when
 * present.
 */
package com.renredex.funnyweather.widget.configure

import android.os.Parcel
import android.os.Parcelable
import com.renredex.funnyweather.location.Location
import com.renredex.funnyweather.widget.WidgetViewState

data class WidgetData(
    val widgetId: Int,
    val location: Location,
    val lastRefreshAttemptMillis: Long?,
    val lastState: WidgetViewState?
) : Parcelable {
    override fun describeContents() = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(widgetId)
        location.writeToParcel(parcel, flags)
        // Null writes flag 0 with no value after it; otherwise flag 1 is written, then the value.
        when (lastRefreshAttemptMillis) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                parcel.writeLong(lastRefreshAttemptMillis)
            }
        }
        when (lastState) {
            null -> parcel.writeInt(0)
            else -> {
                parcel.writeInt(1)
                lastState.writeToParcel(parcel, flags)
            }
        }
    }

    companion object CREATOR : Parcelable.Creator<WidgetData> {
        override fun createFromParcel(parcel: Parcel): WidgetData {
            return WidgetData(parcel.readInt(), Location.CREATOR.createFromParcel(parcel),
                when (parcel.readInt()) {
                    // Any non-zero flag is taken as present, and the value is read next.
                    0 -> null
                    else -> parcel.readLong()
                },
                when (parcel.readInt()) {
                    0 -> null
                    else -> WidgetViewState.CREATOR.createFromParcel(parcel)
                })
        }

        override fun newArray(size: Int): Array<WidgetData?> {
            return arrayOfNulls(size)
        }
    }
}
