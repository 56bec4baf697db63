package com.renredex.funnyweather.location

import androidx.room.TypeConverter
import com.google.gson.Gson

/**
 * Stores a Location as its JSON text, the String the DAOs bind and read. Null maps to null both
 * ways.
 */
class LocationTypeConverter {
    private val gson = Gson()

    @TypeConverter
    fun fromLocation(location: Location?): String? = location?.let { gson.toJson(it) }

    @TypeConverter
    fun toLocation(value: String?): Location? = value?.let { gson.fromJson(it, Location::class.java) }
}
