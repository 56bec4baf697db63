/*
 * Persists per-widget state in the widget_data table through Room. Each row holds the widget id,
 * its location, the time of the last refresh attempt and an optional last view state whose seven
 * fields sit in their own columns. Insert and update bind the same ten columns from a WidgetData
 * and turn a missing view state into seven NULLs, and get rebuilds the object from one row,
 * turning seven NULLs back into a missing view state. Insert skips ids that already exist, update
 * changes only a row with a matching id, and upsert runs the interface's default body in one
 * transaction. Every call suspends and runs through Room's coroutine helpers.
 */
package com.renredex.funnyweather.widget.configure;

import android.database.Cursor;
import android.os.CancellationSignal;

import androidx.room.CoroutinesRoom;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomDatabaseKt;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.renredex.funnyweather.location.Location;
import com.renredex.funnyweather.location.LocationTypeConverter;
import com.renredex.funnyweather.widget.WidgetViewState;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

@SuppressWarnings("unchecked")
public final class WidgetDataDao_Impl implements WidgetDataDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<WidgetData> __insertionAdapterOfWidgetData;

  /**
   * Converts Location to and from the location column text; both adapters and get share this
   * instance.
   */
  private final LocationTypeConverter __locationTypeConverter = new LocationTypeConverter();

  /**
   * Writes a full row over the stored row that has the same widgetId.
   */
  private final EntityDeletionOrUpdateAdapter<WidgetData> __updateAdapterOfWidgetData;

  public WidgetDataDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Binds ten values in the order of the column list; its indexes 1 to 10 match those of the
    // update adapter.
    this.__insertionAdapterOfWidgetData = new EntityInsertionAdapter<WidgetData>(__db) {
      @Override
      public String createQuery() {
        // Inserting a widgetId that already exists leaves the stored row as it is, as the DAO's
        // IGNORE strategy declares; use update or upsert for existing widgets.
        return "INSERT OR IGNORE INTO `widget_data` (`widgetId`,`location`,`lastRefreshAttemptMillis`,`lastRefreshMillis`,`temperature`,`city`,`phrase`,`condition`,`backgroundResourceName`,`success`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetData value) {
        // widgetId is a primitive int, so it is always bound and never NULL.
        stmt.bindLong(1, value.getWidgetId());
        final String _tmp;
        _tmp = __locationTypeConverter.fromLocation(value.getLocation());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        // A null Long is bound as NULL, so get reads it back as null rather than as a number.
        if (value.getLastRefreshAttemptMillis() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getLastRefreshAttemptMillis());
        }
        final WidgetViewState _tmpLastState = value.getLastState();
        // When a view state is present, lastRefreshMillis and success are always bound as numbers,
        // so a stored state never has all seven of its columns NULL. get relies on this to tell a
        // present state from an absent one.
        if (_tmpLastState != null) {
          stmt.bindLong(4, _tmpLastState.getLastRefreshMillis());
          if (_tmpLastState.getTemperature() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpLastState.getTemperature());
          }
          if (_tmpLastState.getCity() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpLastState.getCity());
          }
          if (_tmpLastState.getPhrase() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpLastState.getPhrase());
          }
          if (_tmpLastState.getCondition() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpLastState.getCondition());
          }
          if (_tmpLastState.getBackgroundResourceName() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpLastState.getBackgroundResourceName());
          }
          final int _tmp_1;
          // true binds 1 and false binds 0, so success is never NULL when a state exists.
          _tmp_1 = _tmpLastState.getSuccess() == true ? 1 : 0;
          stmt.bindLong(10, _tmp_1);
        } else {
          // With no view state, all seven of its columns are NULL, which is the exact pattern that
          // get reads as a null state.
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
      }
    };
    this.__updateAdapterOfWidgetData = new EntityDeletionOrUpdateAdapter<WidgetData>(__db) {
      @Override
      public String createQuery() {
        // Under OR ABORT a constraint failure stops the statement with an exception, and the
        // surrounding transaction then ends without being marked successful. A widgetId that
        // matches no row leaves the table unchanged.
        return "UPDATE OR ABORT `widget_data` SET `widgetId` = ?,`location` = ?,`lastRefreshAttemptMillis` = ?,`lastRefreshMillis` = ?,`temperature` = ?,`city` = ?,`phrase` = ?,`condition` = ?,`backgroundResourceName` = ?,`success` = ? WHERE `widgetId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, WidgetData value) {
        stmt.bindLong(1, value.getWidgetId());
        final String _tmp;
        _tmp = __locationTypeConverter.fromLocation(value.getLocation());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        if (value.getLastRefreshAttemptMillis() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getLastRefreshAttemptMillis());
        }
        final WidgetViewState _tmpLastState = value.getLastState();
        if (_tmpLastState != null) {
          stmt.bindLong(4, _tmpLastState.getLastRefreshMillis());
          if (_tmpLastState.getTemperature() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpLastState.getTemperature());
          }
          if (_tmpLastState.getCity() == null) {
            stmt.bindNull(6);
          } else {
            stmt.bindString(6, _tmpLastState.getCity());
          }
          if (_tmpLastState.getPhrase() == null) {
            stmt.bindNull(7);
          } else {
            stmt.bindString(7, _tmpLastState.getPhrase());
          }
          if (_tmpLastState.getCondition() == null) {
            stmt.bindNull(8);
          } else {
            stmt.bindString(8, _tmpLastState.getCondition());
          }
          if (_tmpLastState.getBackgroundResourceName() == null) {
            stmt.bindNull(9);
          } else {
            stmt.bindString(9, _tmpLastState.getBackgroundResourceName());
          }
          final int _tmp_1;
          _tmp_1 = _tmpLastState.getSuccess() == true ? 1 : 0;
          stmt.bindLong(10, _tmp_1);
        } else {
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
          stmt.bindNull(7);
          stmt.bindNull(8);
          stmt.bindNull(9);
          stmt.bindNull(10);
        }
        // Index 11 fills the WHERE clause with the same id as index 1, so the row is found by its
        // id and the id itself stays as it was.
        stmt.bindLong(11, value.getWidgetId());
      }
    };
  }

  @Override
  public Object insert(final WidgetData widgetData, final Continuation<? super kotlin.Unit> continuation) {
    // true tells Room this work is a transaction.
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        // If the insert throws, success is never marked and endTransaction rolls the work back.
        __db.beginTransaction();
        try {
          __insertionAdapterOfWidgetData.insert(widgetData);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object update(final WidgetData widgetData, final Continuation<? super kotlin.Unit> continuation) {
    return CoroutinesRoom.execute(__db, true, new Callable<Unit>() {
      @Override
      public Unit call() throws Exception {
        __db.beginTransaction();
        try {
          // handle runs the update for this one object; the affected-row count it returns is not
          // used here.
          __updateAdapterOfWidgetData.handle(widgetData);
          __db.setTransactionSuccessful();
          return Unit.INSTANCE;
        } finally {
          __db.endTransaction();
        }
      }
    }, continuation);
  }

  @Override
  public Object upsert(final WidgetData widgetData,
      final Continuation<? super WidgetData> continuation) {
    // Delegates to the interface's default upsert inside withTransaction, so its reads and writes
    // on this DAO form one transaction, and the WidgetData it produces is handed back through the
    // continuation.
    return RoomDatabaseKt.withTransaction(__db, (__cont) -> WidgetDataDao.DefaultImpls.upsert(WidgetDataDao_Impl.this, widgetData, __cont), continuation);
  }

  @Override
  public Object get(final int widgetId, final Continuation<? super WidgetData> continuation) {
    final String _sql = "select * from widget_data where widgetId = ?";
    // acquire takes the argument count, 1 here, and the id is bound to that single placeholder
    // before the query runs.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, widgetId);
    final CancellationSignal _cancellationSignal = DBUtil.createCancellationSignal();
    // false marks a plain read outside a transaction; the signal lets Room cancel the query when
    // the coroutine is cancelled.
    return CoroutinesRoom.execute(__db, false, _cancellationSignal, new Callable<WidgetData>() {
      @Override
      public WidgetData call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfWidgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "widgetId");
          final int _cursorIndexOfLocation = CursorUtil.getColumnIndexOrThrow(_cursor, "location");
          final int _cursorIndexOfLastRefreshAttemptMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRefreshAttemptMillis");
          final int _cursorIndexOfLastRefreshMillis = CursorUtil.getColumnIndexOrThrow(_cursor, "lastRefreshMillis");
          final int _cursorIndexOfTemperature = CursorUtil.getColumnIndexOrThrow(_cursor, "temperature");
          final int _cursorIndexOfCity = CursorUtil.getColumnIndexOrThrow(_cursor, "city");
          final int _cursorIndexOfPhrase = CursorUtil.getColumnIndexOrThrow(_cursor, "phrase");
          final int _cursorIndexOfCondition = CursorUtil.getColumnIndexOrThrow(_cursor, "condition");
          final int _cursorIndexOfBackgroundResourceName = CursorUtil.getColumnIndexOrThrow(_cursor, "backgroundResourceName");
          final int _cursorIndexOfSuccess = CursorUtil.getColumnIndexOrThrow(_cursor, "success");
          final WidgetData _result;
          // No row for the id gives null; otherwise only the first row is read.
          if (_cursor.moveToFirst()) {
            final int _tmpWidgetId;
            _tmpWidgetId = _cursor.getInt(_cursorIndexOfWidgetId);
            final String _tmpLocation;
            if (_cursor.isNull(_cursorIndexOfLocation)) {
              _tmpLocation = null;
            } else {
              _tmpLocation = _cursor.getString(_cursorIndexOfLocation);
            }
            final Location _tmpLocation_1;
            // A NULL location column reaches the converter as null.
            _tmpLocation_1 = __locationTypeConverter.toLocation(_tmpLocation);
            final Long _tmpLastRefreshAttemptMillis;
            if (_cursor.isNull(_cursorIndexOfLastRefreshAttemptMillis)) {
              _tmpLastRefreshAttemptMillis = null;
            } else {
              _tmpLastRefreshAttemptMillis = _cursor.getLong(_cursorIndexOfLastRefreshAttemptMillis);
            }
            final WidgetViewState _tmpLastState;
            // The view state is null only if all seven of its columns are NULL, and a single
            // non-NULL column, even success stored as 0, is enough to build a state. For example,
            // a row written with a state whose five text fields are all null still has
            // lastRefreshMillis and success set, so it reads back as a state with null strings.
            if ((_cursor.isNull(_cursorIndexOfLastRefreshMillis) && _cursor.isNull(_cursorIndexOfTemperature) && _cursor.isNull(_cursorIndexOfCity) && _cursor.isNull(_cursorIndexOfPhrase) && _cursor.isNull(_cursorIndexOfCondition) && _cursor.isNull(_cursorIndexOfBackgroundResourceName) && _cursor.isNull(_cursorIndexOfSuccess))) {
              _tmpLastState = null;
            } else {
              final long _tmpLastRefreshMillis;
              _tmpLastRefreshMillis = _cursor.getLong(_cursorIndexOfLastRefreshMillis);
              final String _tmpTemperature;
              if (_cursor.isNull(_cursorIndexOfTemperature)) {
                _tmpTemperature = null;
              } else {
                _tmpTemperature = _cursor.getString(_cursorIndexOfTemperature);
              }
              final String _tmpCity;
              if (_cursor.isNull(_cursorIndexOfCity)) {
                _tmpCity = null;
              } else {
                _tmpCity = _cursor.getString(_cursorIndexOfCity);
              }
              final String _tmpPhrase;
              if (_cursor.isNull(_cursorIndexOfPhrase)) {
                _tmpPhrase = null;
              } else {
                _tmpPhrase = _cursor.getString(_cursorIndexOfPhrase);
              }
              final String _tmpCondition;
              if (_cursor.isNull(_cursorIndexOfCondition)) {
                _tmpCondition = null;
              } else {
                _tmpCondition = _cursor.getString(_cursorIndexOfCondition);
              }
              final String _tmpBackgroundResourceName;
              if (_cursor.isNull(_cursorIndexOfBackgroundResourceName)) {
                _tmpBackgroundResourceName = null;
              } else {
                _tmpBackgroundResourceName = _cursor.getString(_cursorIndexOfBackgroundResourceName);
              }
              final boolean _tmpSuccess;
              final int _tmp;
              // Any nonzero value reads as true, which matches the 1 written for true.
              _tmp = _cursor.getInt(_cursorIndexOfSuccess);
              _tmpSuccess = _tmp != 0;
              _tmpLastState = new WidgetViewState(_tmpLastRefreshMillis,_tmpTemperature,_tmpCity,_tmpPhrase,_tmpCondition,_tmpBackgroundResourceName,_tmpSuccess);
            }
            // The object is rebuilt in the same order the adapters bind: id, location, attempt
            // time, then the optional state.
            _result = new WidgetData(_tmpWidgetId,_tmpLocation_1,_tmpLastRefreshAttemptMillis,_tmpLastState);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          // The cursor and the query statement are released in finally on every path.
          _cursor.close();
          _statement.release();
        }
      }
    }, continuation);
  }

  /**
   * Empty, because the location converter is made by this class and so none has to be supplied
   * from outside.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
