/*
 * Declares the Room database over the two entity tables with the location converter, and hands out
 * one lazily built instance per process through getInstance, from which callers take the two DAOs.
 */
package com.renredex.funnyweather

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import com.renredex.funnyweather.location.LocationTypeConverter
import com.renredex.funnyweather.service.WeatherServiceState
import com.renredex.funnyweather.service.WeatherServiceStateDao
import com.renredex.funnyweather.widget.configure.WidgetData
import com.renredex.funnyweather.widget.configure.WidgetDataDao

/**
 * The app's one database. Room finds AppDatabase_Impl by name; it holds the tables the two DAO
 * implementations query.
 */
@Database(entities = [WeatherServiceState::class, WidgetData::class], version = 1, exportSchema = false)
@TypeConverters(LocationTypeConverter::class)
abstract class AppDatabase : RoomDatabase() {
    abstract val weatherServiceStateDao: WeatherServiceStateDao
    abstract val widgetDataDao: WidgetDataDao

    companion object {
        private const val DATABASE_NAME = "funny_weather.db"

        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                instance ?: Room.databaseBuilder(context.applicationContext, AppDatabase::class.java, DATABASE_NAME)
                    .build()
                    .also { instance = it }
            }
    }
}
