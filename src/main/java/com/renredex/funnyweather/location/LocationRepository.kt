package com.renredex.funnyweather.location

import android.content.Context
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken

/**
 * Keeps the saved locations and the selected one in SharedPreferences, as JSON.
 */
class LocationRepository(context: Context) {
    private val prefs = context.getSharedPreferences("locations", Context.MODE_PRIVATE)
    private val gson = Gson()
    private val listType = object : TypeToken<List<Location>>() {}.type

    suspend fun getAll(): List<Location> =
        prefs.getString(KEY_LOCATIONS, null)?.let { gson.fromJson<List<Location>>(it, listType) }
            ?: emptyList()

    /**
     * Adds the location at the end unless an equal one is already saved.
     */
    suspend fun save(location: Location) {
        val locations = getAll()
        if (location !in locations) {
            putAll(locations + location)
        }
    }

    suspend fun delete(location: Location) {
        putAll(getAll() - location)
    }

    /**
     * The stored selection while it is still saved; otherwise the first saved location, or null
     * when none is saved.
     */
    suspend fun getSelectedLocation(): Location? {
        val locations = getAll()
        val selected = prefs.getString(KEY_SELECTED, null)?.let { gson.fromJson(it, Location::class.java) }
        return selected?.takeIf { it in locations } ?: locations.firstOrNull()
    }

    suspend fun setSelectedLocation(location: Location) {
        prefs.edit().putString(KEY_SELECTED, gson.toJson(location)).apply()
    }

    private fun putAll(locations: List<Location>) {
        prefs.edit().putString(KEY_LOCATIONS, gson.toJson(locations)).apply()
    }

    companion object {
        private const val KEY_LOCATIONS = "locations"
        private const val KEY_SELECTED = "selected_location"
    }
}
