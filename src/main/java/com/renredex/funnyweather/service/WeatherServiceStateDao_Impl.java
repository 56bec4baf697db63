/*
 * Stores and reads the weather service's settings, an enabled flag and a location, in the
 * weather_service_state table through Room. Writes go through an insertion adapter whose SQL and
 * binding are set up once in the constructor. Deletes go through a shared statement that each call
 * acquires and then releases. The blocking add runs on the caller's thread, while set, deleteAll
 * and get suspend and run through Room's coroutine helpers. get reads back only the first row, so
 * the table is treated as holding a single state.
 */
package com.renredex.funnyweather.service;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renredex.funnyweather.location.Location;
import com.renredex.funnyweather.location.LocationTypeConverter;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings("unchecked")
public final class WeatherServiceStateDao_Impl implements WeatherServiceStateDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WeatherServiceState> __insertionAdapterOfWeatherServiceState;

  /**
   * Turns a Location into the text kept in the location column and back; the insert binding and
   * get both use this same instance, so a value round-trips through one conversion.
   */
  private final LocationTypeConverter __locationTypeConverter = new LocationTypeConverter();

  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  public WeatherServiceStateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfWeatherServiceState = new EntityInsertionAdapter<WeatherServiceState>(__db) {
      @Override
      public String createQuery() {
        // A row with the same location is replaced, as the DAO's REPLACE strategy declares.
        return "INSERT OR REPLACE INTO `weather_service_state` (`enabled`,`location`) VALUES (?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WeatherServiceState value) {
        // The boolean is stored as an integer: true binds 1 and false binds 0.
        final int _tmp;
        _tmp = value.getEnabled() ? 1 : 0;
        stmt.bindLong(1, _tmp);
        final String _tmp_1;
        _tmp_1 = __locationTypeConverter.fromLocation(value.getLocation());
        // A null result from the converter is bound explicitly as SQL NULL rather than passed to
        // bindString.
        if (_tmp_1 == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp_1);
        }
      }
    };
    // One delete statement is reused across calls, so each user must acquire it and then release
    // it for the next call to reuse.
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "delete from weather_service_state";
        return _query;
      }
    };
  }

  @Override
  public void add(final WeatherServiceState state) {
    // Room's check that this blocking write is not made from inside a suspending transaction.
    __db.assertNotSuspendingTransaction();
    // The insert runs in its own transaction; if insert throws, setTransactionSuccessful is
    // skipped and endTransaction rolls the work back.
    __db.beginTransaction();
    try {
      __insertionAdapterOfWeatherServiceState.insert(state);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public Object set(final WeatherServiceState state, final Continuation<? super kotlin.Unit> continuation) {
    // Runs the interface's default set body inside withTransaction, so every call it makes on this
    // DAO commits or rolls back together.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> WeatherServiceStateDao.DefaultImpls.set(WeatherServiceStateDao_Impl.this, state, __cont), continuation);
  }

  @Override
  public Object deleteAll(final Continuation<? super kotlin.Unit> continuation) {
    // true tells Room this work is a transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
        __db.beginTransaction();
        try {
          _stmt.executeUpdateDelete();
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
          // Released in finally, so the shared statement becomes reusable even when the delete
          // throws.
          __preparedStmtOfDeleteAll.release(_stmt);
        }
      }
    }, continuation);
  }

  @Override
  public Object get(final Continuation<? super WeatherServiceState> continuation) {
    // With limit 1 at most one row is read, the first one SQLite returns; an empty table yields a
    // null result below.
    final String _sql = "select * from weather_service_state limit 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks a plain read outside a transaction; the cancellation signal lets a cancelled
    // coroutine stop the query.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WeatherServiceState>() {
      @Override
      public WeatherServiceState call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final WeatherServiceState _result;
          if (_cursor.moveToFirst()) {
            final boolean _tmpEnabled;
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfEnabled);
            // Any nonzero value reads as true, so the 1 written by bind reads back as true and a
            // stored 0 reads back as false.
            _tmpEnabled = _tmp != 0;
            final String _tmpLocation;
            // A NULL location reaches the converter as null.
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _tmpLocation = null;
            } else {
              _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            }
            final Location _tmpLocation_1;
            _tmpLocation_1 = __locationTypeConverter.toLocation(_tmpLocation);
            _result = new WeatherServiceState(_tmpEnabled,_tmpLocation_1);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor and the query statement are freed in finally, on success and on failure
          // alike.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Empty, because the location converter is constructed by this class and so none has to be
   * supplied from outside.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
