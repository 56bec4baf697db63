/*
 * Room access to the stored service state: set clears the table and inserts in one transaction, so
 * only the given state remains afterwards.
 */
package com.renredex.funnyweather.service

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction

@Dao
interface WeatherServiceStateDao {
    @Query("DELETE FROM weather_service_state")
    suspend fun deleteAll()

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    fun add(state: WeatherServiceState)

    /**
     * Yields null when the table is empty.
     */
    @Query("SELECT * FROM weather_service_state")
    suspend fun get(): WeatherServiceState?

    // Keeps a single stored state by clearing the table before inserting
    @Transaction
    suspend fun set(state: WeatherServiceState) {
        deleteAll()
        add(state)
    }
}
