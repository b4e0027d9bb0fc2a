package net.velvatec.lotus;

import android.arch.persistence.db.SupportSQLiteQuery;
import android.arch.persistence.room.RoomDatabase;
import android.database.Cursor;

public class DVacuumDao_Impl implements DVacuumDao {
  private final RoomDatabase __db;

  public DVacuumDao_Impl(RoomDatabase __db) {
    this.__db = __db;
  }

  @Override
  public int vacuum(SupportSQLiteQuery supportSQLiteQuery) {
    final SupportSQLiteQuery _internalQuery = supportSQLiteQuery;
    final Cursor _cursor = __db.query(_internalQuery);
    try {
      // The integer in the first column of the first row; 0 when there is no row.
      final int _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
    }
  }
}
