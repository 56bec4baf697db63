/*
 * Room access to widget_data rows keyed by widgetId; upsert chooses between update and insert by
 * first reading the row.
 */
package com.renredex.funnyweather.widget.configure

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import androidx.room.Transaction
import androidx.room.Update

@Dao
interface WidgetDataDao {
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    suspend fun insert(widgetData: WidgetData)

    @Update
    suspend fun update(widgetData: WidgetData)

    @Query("SELECT * FROM widget_data WHERE widgetId=:widgetId")
    suspend fun get(widgetId: Int): WidgetData?

    @Transaction
    suspend fun upsert(widgetData: WidgetData): WidgetData {
        // @Transaction keeps this read and the write that follows in one transaction; the argument
        // is returned unchanged, not re-read.
        val existingData = get(widgetData.widgetId)
        if (existingData != null) {
            update(widgetData);
        } else {
            insert(widgetData);
        }

        return widgetData
    }
}
