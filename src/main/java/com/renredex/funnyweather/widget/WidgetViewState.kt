package com.renredex.funnyweather.widget

import android.os.Parcel
import android.os.Parcelable

/**
 * What a widget shows, as stored with its WidgetData. backgroundResourceName is the full name of a
 * color resource; success is false for a state kept after a failed refresh.
 */
data class WidgetViewState(
    val lastRefreshMillis: Long,
    val temperature: String,
    val city: String,
    val phrase: String,
    val condition: String,
    val backgroundResourceName: String,
    val success: Boolean
) : Parcelable {
    override fun describeContents() = 0

    /**
     * Write order must match createFromParcel.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(lastRefreshMillis)
        parcel.writeString(temperature)
        parcel.writeString(city)
        parcel.writeString(phrase)
        parcel.writeString(condition)
        parcel.writeString(backgroundResourceName)
        parcel.writeInt(if (success) 1 else 0)
    }

    companion object CREATOR : Parcelable.Creator<WidgetViewState> {
        override fun createFromParcel(parcel: Parcel): WidgetViewState {
            return WidgetViewState(
                parcel.readLong(),
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readString() ?: "",
                parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<WidgetViewState?> {
            return arrayOfNulls(size)
        }
    }
}
