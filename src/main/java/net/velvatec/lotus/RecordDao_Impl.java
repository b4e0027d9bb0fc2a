/*
 * Implements RecordDao.getAllValue in three steps. It binds the station and time into a pooled
 * Room query, copies each cursor row into a new Record, and in finally closes the cursor and
 * returns the statement to the pool.
 */
package net.velvatec.lotus;

import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

public class RecordDao_Impl implements RecordDao {
  private final RoomDatabase __db;

  public RecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public List<Record> getAllValue(long station, long time) {
    final String _sql = "SELECT * FROM Record WHERE station=? AND time>=? ORDER BY time";
    // The query is taken from Room's pool with room for 2 arguments, so it must be released, which
    // happens in finally even if reading throws.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, station);
    _argIndex = 2;
    _statement.bindLong(_argIndex, time);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column indexes are looked up by name once, before the loop, so the table's column order
      // does not matter, and a missing column throws.
      final int _cursorIndexOfStation = _cursor.getColumnIndexOrThrow("station");
      final int _cursorIndexOfTime = _cursor.getColumnIndexOrThrow("time");
      final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
      final int _cursorIndexOfValue = _cursor.getColumnIndexOrThrow("value");
      // getCount only sizes the list in advance, and an empty result gives an empty list.
      final List<Record> _result = new ArrayList<Record>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final Record _item;
        _item = new Record();
        _item.station = _cursor.getLong(_cursorIndexOfStation);
        _item.time = _cursor.getLong(_cursorIndexOfTime);
        _item.type = _cursor.getLong(_cursorIndexOfType);
        _item.value = _cursor.getLong(_cursorIndexOfValue);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }
}
