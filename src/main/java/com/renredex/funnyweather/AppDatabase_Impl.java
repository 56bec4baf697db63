/*
 * Implements AppDatabase on Room's RoomDatabase. It creates, validates and opens the SQLite file
 * for the weather_service_state and widget_data tables, reports writes to them, and hands out one
 * DAO of each kind. Room calls createOpenHelper and createInvalidationTracker while the database
 * is built. RoomOpenHelper then calls back into the delegate: it creates the tables on the first
 * open, checks their shape on later opens, and finishes each open. Each DAO getter passes this
 * database to the DAO implementation it builds.
 */
package com.renredex.funnyweather;

import androidx.annotation.NonNull;
import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.renredex.funnyweather.service.WeatherServiceStateDao;
import com.renredex.funnyweather.service.WeatherServiceStateDao_Impl;
import com.renredex.funnyweather.widget.configure.WidgetDataDao;
import com.renredex.funnyweather.widget.configure.WidgetDataDao_Impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Cached DAO, null until the first getWeatherServiceStateDao call; volatile so the lock-free
  // read in the getter sees a fully built object.
  private volatile WeatherServiceStateDao _weatherServiceStateDao;

  private volatile WidgetDataDao _widgetDataDao;

  @Override
  @NonNull
  protected SupportSQLiteOpenHelper createOpenHelper(@NonNull final DatabaseConfiguration config) {
    // RoomOpenHelper drives create, migrate, validate and open through this delegate. The 1
    // matches the @Database version, and the two trailing strings are the expected identity hash
    // and its legacy form, which it checks against room_master_table on open.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(@NonNull final SupportSQLiteDatabase db) {
        // The location columns hold LocationTypeConverter's JSON text; lastState's seven columns
        // are nullable, all NULL meaning no state.
        db.execSQL("CREATE TABLE IF NOT EXISTS `weather_service_state` (`enabled` INTEGER NOT NULL, `location` TEXT NOT NULL, PRIMARY KEY(`location`))");
        // widgetId is the whole primary key, so each widget has at most one row. Every column
        // after location may be NULL.
        db.execSQL("CREATE TABLE IF NOT EXISTS `widget_data` (`widgetId` INTEGER NOT NULL, `location` TEXT NOT NULL, `lastRefreshAttemptMillis` INTEGER, `lastRefreshMillis` INTEGER, `temperature` TEXT, `city` TEXT, `phrase` TEXT, `condition` TEXT, `backgroundResourceName` TEXT, `success` INTEGER, PRIMARY KEY(`widgetId`))");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps exactly one row holding this schema's identity
        // hash, so a later open can compare it with the hash given to RoomOpenHelper.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, '26d64eadfefe284e03dc10925756e157')");
      }

      @Override
      public void dropAllTables(@NonNull final SupportSQLiteDatabase db) {
        // Listeners get onDestructiveMigration only after both tables are gone, so they see the
        // emptied database.
        db.execSQL("DROP TABLE IF EXISTS `weather_service_state`");
        db.execSQL("DROP TABLE IF EXISTS `widget_data`");
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(@NonNull final SupportSQLiteDatabase db) {
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(@NonNull final SupportSQLiteDatabase db) {
        // mDatabase is stored and the invalidation tracker is set up on this connection before the
        // listeners' onOpen runs, so they receive a fully opened database.
        mDatabase = db;
        internalInitInvalidationTracker(db);
        final List<? extends RoomDatabase.Callback> _callbacks = mCallbacks;
        if (_callbacks != null) {
          for (RoomDatabase.Callback _callback : _callbacks) {
            _callback.onOpen(db);
          }
        }
      }

      @Override
      public void onPreMigrate(@NonNull final SupportSQLiteDatabase db) {
        // Neither table here is an FTS table, so there are no sync triggers for this to remove.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public void onPostMigrate(@NonNull final SupportSQLiteDatabase db) {
      }

      @Override
      @NonNull
      public RoomOpenHelper.ValidationResult onValidateSchema(@NonNull final SupportSQLiteDatabase db) {
        // For each table, the expected columns are built and compared with what TableInfo.read
        // finds in the file, and the first mismatch fails with both descriptions. The map sizes (2
        // and 10) are only initial capacities.
        final HashMap<String, TableInfo.Column> _columnsWeatherServiceState = new HashMap<String, TableInfo.Column>(2);
        _columnsWeatherServiceState.put("enabled", new TableInfo.Column("enabled", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        // The fourth argument is the column's 1-based primary-key position, with 0 meaning not
        // part of the key. So location alone keys weather_service_state, while in widget_data it
        // is 0 and widgetId is 1.
        _columnsWeatherServiceState.put("location", new TableInfo.Column("location", "TEXT", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWeatherServiceState = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWeatherServiceState = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWeatherServiceState = new TableInfo("weather_service_state", _columnsWeatherServiceState, _foreignKeysWeatherServiceState, _indicesWeatherServiceState);
        final TableInfo _existingWeatherServiceState = TableInfo.read(db, "weather_service_state");
        if (!_infoWeatherServiceState.equals(_existingWeatherServiceState)) {
          return new RoomOpenHelper.ValidationResult(false, "weather_service_state(com.renredex.funnyweather.service.WeatherServiceState).\n"
                  + " Expected:\n" + _infoWeatherServiceState + "\n"
                  + " Found:\n" + _existingWeatherServiceState);
        }
        final HashMap<String, TableInfo.Column> _columnsWidgetData = new HashMap<String, TableInfo.Column>(10);
        _columnsWidgetData.put("widgetId", new TableInfo.Column("widgetId", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetData.put("location", new TableInfo.Column("location", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetData.put("lastRefreshAttemptMillis", new TableInfo.Column("lastRefreshAttemptMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetData.put("lastRefreshMillis", new TableInfo.Column("lastRefreshMillis", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetData.put("temperature", new TableInfo.Column("temperature", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetData.put("city", new TableInfo.Column("city", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetData.put("phrase", new TableInfo.Column("phrase", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetData.put("condition", new TableInfo.Column("condition", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetData.put("backgroundResourceName", new TableInfo.Column("backgroundResourceName", "TEXT", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        _columnsWidgetData.put("success", new TableInfo.Column("success", "INTEGER", false, 0, null, TableInfo.CREATED_FROM_ENTITY));
        final HashSet<TableInfo.ForeignKey> _foreignKeysWidgetData = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesWidgetData = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoWidgetData = new TableInfo("widget_data", _columnsWidgetData, _foreignKeysWidgetData, _indicesWidgetData);
        final TableInfo _existingWidgetData = TableInfo.read(db, "widget_data");
        if (!_infoWidgetData.equals(_existingWidgetData)) {
          return new RoomOpenHelper.ValidationResult(false, "widget_data(com.renredex.funnyweather.widget.configure.WidgetData).\n"
                  + " Expected:\n" + _infoWidgetData + "\n"
                  + " Found:\n" + _existingWidgetData);
        }
        // Reached only when both tables match their expected columns, foreign keys and indices.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "26d64eadfefe284e03dc10925756e157", "26d64eadfefe284e03dc10925756e157");
    // The factory from the builder's configuration opens the file named in the configuration, with
    // RoomOpenHelper as the callback that runs the delegate above.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(_openCallback).build();
    final SupportSQLiteOpenHelper _helper = config.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  @NonNull
  protected InvalidationTracker createInvalidationTracker() {
    // There are no FTS shadow tables and no views, so only the two real tables are tracked, and
    // observers of either are told when writes change it.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "weather_service_state","widget_data");
  }

  @Override
  public void clearAllTables() {
    // This throws when called on the main thread. The deletes share one transaction, so either
    // both tables are emptied or neither is.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `weather_service_state`");
      _db.execSQL("DELETE FROM `widget_data`");
      super.setTransactionSuccessful();
    } finally {
      // These steps run in finally, so they happen even when a delete throws. VACUUM cannot run
      // inside a transaction, so it is skipped while a caller's outer transaction is still open.
      super.endTransaction();
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Both DAO implementations create their LocationTypeConverter themselves, so none is required
   * from the builder.
   */
  @Override
  @NonNull
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(WeatherServiceStateDao.class, WeatherServiceStateDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(WidgetDataDao.class, WidgetDataDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  @NonNull
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // The database is at version 1 with no automatic migrations, so both this set and the list
    // below are empty.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  @NonNull
  public List<Migration> getAutoMigrations(@NonNull final Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
    final List<Migration> _autoMigrations = new ArrayList<Migration>();
    return _autoMigrations;
  }

  @Override
  public WeatherServiceStateDao getWeatherServiceStateDao() {
    // Double-checked creation: the volatile read serves later calls without locking, and the check
    // inside the lock lets only one thread build the DAO.
    if (_weatherServiceStateDao != null) {
      return _weatherServiceStateDao;
    } else {
      synchronized(this) {
        if(_weatherServiceStateDao == null) {
          _weatherServiceStateDao = new WeatherServiceStateDao_Impl(this);
        }
        return _weatherServiceStateDao;
      }
    }
  }

  @Override
  public WidgetDataDao getWidgetDataDao() {
    // Same double-checked creation as getWeatherServiceStateDao, locking on the same object.
    if (_widgetDataDao != null) {
      return _widgetDataDao;
    } else {
      synchronized(this) {
        if(_widgetDataDao == null) {
          _widgetDataDao = new WidgetDataDao_Impl(this);
        }
        return _widgetDataDao;
      }
    }
  }
}
