/*
 * Implements DeviceDao on Room, keeping per-station rows in the Device table with a status, a
 * PM2.5 value and a name, each paired with its own timestamp. Inserts use OR IGNORE, and each
 * update method changes one value/time pair only when the given time is later than the stored one,
 * so an older reading cannot overwrite a newer one. Every write runs in its own transaction and
 * releases its shared statement in finally. Reads acquire a RoomSQLiteQuery, copy the cursor into
 * plain objects, and close and release both in finally.
 */
package net.velvatec.lotus;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class DeviceDao_Impl implements DeviceDao {
  private final RoomDatabase __db;

  /**
   * Compiled once and reused by insert and insertAll; bind must fill the seven placeholders in the
   * same order as the column list in createQuery.
   */
  private final EntityInsertionAdapter __insertionAdapterOfDevice;

  /**
   * Each shared statement below is acquired, bound and executed by one method, and released in
   * finally so it goes back even when execution throws.
   */
  private final SharedSQLiteStatement __preparedStmtOfClearTable;

  private final SharedSQLiteStatement __preparedStmtOfUpdateStatus;

  private final SharedSQLiteStatement __preparedStmtOfUpdateValue;

  private final SharedSQLiteStatement __preparedStmtOfUpdateName;

  public DeviceDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfDevice = new EntityInsertionAdapter<Device>(__db) {
      @Override
      public String createQuery() {
        // OR IGNORE makes SQLite skip a row that breaks a table constraint instead of failing or
        // replacing it, so an existing row keeps its values; changing them goes through the timed
        // update methods.
        return "INSERT OR IGNORE INTO `Device`(`station`,`status`,`timeStatus`,`pm25`,`timePM25`,`Name`,`NameTime`) VALUES (?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, Device value) {
        stmt.bindLong(1, value.station);
        stmt.bindLong(2, value.status);
        stmt.bindLong(3, value.timeStatus);
        stmt.bindLong(4, value.pm25);
        stmt.bindLong(5, value.timePM25);
        // Name is the only nullable column here; bindString does not accept null, so NULL is bound
        // explicitly.
        if (value.Name == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.Name);
        }
        stmt.bindLong(7, value.NameTime);
      }
    };
    this.__preparedStmtOfClearTable = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM device";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateStatus = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // The timeStatus<? guard skips the write unless the new time is strictly later: with a
        // stored timeStatus of 100, newest 90 or 100 changes nothing while 120 updates both
        // columns. The value and name statements below use the same pattern on their own columns.
        final String _query = "update device SET timeStatus=?,status=? where station=? AND timeStatus<?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateValue = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "update device SET timePM25=?,pm25=? where station=? AND timePM25<?";
        return _query;
      }
    };
    this.__preparedStmtOfUpdateName = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE device SET Name=?,NameTime=? WHERE station=? AND NameTime<?";
        return _query;
      }
    };
  }

  @Override
  public long[] insertAll(Device... devices) {
    // The transaction makes the batch all-or-nothing: if any insert throws,
    // setTransactionSuccessful is never reached and endTransaction rolls every row back. A row
    // skipped by OR IGNORE gets -1 in the returned id array.
    __db.beginTransaction();
    try {
      long[] _result = __insertionAdapterOfDevice.insertAndReturnIdsArray(devices);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public long insert(Device data) {
    __db.beginTransaction();
    try {
      // Returns the new rowid, or -1 when OR IGNORE skipped the row.
      long _result = __insertionAdapterOfDevice.insertAndReturnId(data);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void clearTable() {
    final SupportSQLiteStatement _stmt = __preparedStmtOfClearTable.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfClearTable.release(_stmt);
    }
  }

  @Override
  public void updateStatus(long station, final long newStatus, long newest) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateStatus.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // newest is bound twice, as the new timeStatus (first placeholder) and as the guard value
      // (fourth); indexes follow the placeholder order in the query, not this method's parameter
      // order.
      _stmt.bindLong(_argIndex, newest);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, newStatus);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, station);
      _argIndex = 4;
      _stmt.bindLong(_argIndex, newest);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateStatus.release(_stmt);
    }
  }

  @Override
  public void updateValue(long station, final long pm25, long newest) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateValue.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      _stmt.bindLong(_argIndex, newest);
      _argIndex = 2;
      _stmt.bindLong(_argIndex, pm25);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, station);
      _argIndex = 4;
      _stmt.bindLong(_argIndex, newest);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateValue.release(_stmt);
    }
  }

  @Override
  public void updateName(long station, long newest, final String newName) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateName.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null newName stores NULL, still subject to the NameTime guard.
      if (newName == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, newName);
      }
      _argIndex = 2;
      _stmt.bindLong(_argIndex, newest);
      _argIndex = 3;
      _stmt.bindLong(_argIndex, station);
      _argIndex = 4;
      _stmt.bindLong(_argIndex, newest);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateName.release(_stmt);
    }
  }

  @Override
  public List<Device> getAll(long since) {
    // A device is returned if either its PM2.5 time or its status time is at or after since, so
    // since must use the same unit as the stored times. Rows with a NULL Name sort first.
    final String _sql = "SELECT * FROM device where timePM25>=? OR timeStatus>=? ORDER by Name";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, since);
    _argIndex = 2;
    _statement.bindLong(_argIndex, since);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfStation = _cursor.getColumnIndexOrThrow("station");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      final int _cursorIndexOfTimeStatus = _cursor.getColumnIndexOrThrow("timeStatus");
      final int _cursorIndexOfPm25 = _cursor.getColumnIndexOrThrow("pm25");
      final int _cursorIndexOfTimePM25 = _cursor.getColumnIndexOrThrow("timePM25");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("Name");
      final int _cursorIndexOfNameTime = _cursor.getColumnIndexOrThrow("NameTime");
      final List<Device> _result = new ArrayList<Device>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Device _item;
        _item = new Device();
        _item.station = _cursor.getLong(_cursorIndexOfStation);
        _item.status = _cursor.getLong(_cursorIndexOfStatus);
        _item.timeStatus = _cursor.getLong(_cursorIndexOfTimeStatus);
        _item.pm25 = _cursor.getLong(_cursorIndexOfPm25);
        _item.timePM25 = _cursor.getLong(_cursorIndexOfTimePM25);
        // getString gives null for a NULL Name, and that null is kept as is.
        _item.Name = _cursor.getString(_cursorIndexOfName);
        _item.NameTime = _cursor.getLong(_cursorIndexOfNameTime);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> getAllStation() {
    // GROUP BY yields each station value once even if several rows share it.
    final String _sql = "SELECT station from device group by station";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final List<Long> _result = new ArrayList<Long>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Long _item;
        // A NULL station becomes a null element rather than 0.
        if (_cursor.isNull(0)) {
          _item = null;
        } else {
          _item = _cursor.getLong(0);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public String getName(long station) {
    final String _sql = "SELECT Name FROM device WHERE station=?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, station);
    final Cursor _cursor = __db.query(_statement);
    try {
      final String _result;
      // Only the first matching row is read; a null result means either no row for the station or
      // a stored NULL Name.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getString(0);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
