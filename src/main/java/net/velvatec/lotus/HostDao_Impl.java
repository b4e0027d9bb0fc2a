/*
 * Room data-access implementation for the Host table, whose rows hold a uid, a host-and-port
 * string and a failure count. The constructor builds one insert adapter, one delete adapter and
 * three reusable shared statements. Each write method runs its statement inside its own
 * transaction, while the reads run plain queries and map cursor rows back into Host objects.
 * Failure counts drive selection: increaseCount bumps a row by uid, resetHost zeroes rows by
 * address, and getAll and pickOneHost order by the count so the least-failed host comes first.
 */
package net.velvatec.lotus;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public class HostDao_Impl implements net.velvatec.lotus.HostDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfHost;

  private final EntityDeletionOrUpdateAdapter __deletionAdapterOfHost;

  /**
   * The shared statements compile their SQL once; each caller acquires one and must release it
   * afterwards so the next call can reuse the cached statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

  private final SharedSQLiteStatement __preparedStmtOfIncreaseCount;

  private final SharedSQLiteStatement __preparedStmtOfResetHost;

  public HostDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfHost = new EntityInsertionAdapter<net.velvatec.lotus.Host>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a uid of 0 into NULL, so a Host without an assigned uid doesn't insert 0 as
        // its key; OR IGNORE makes a conflicting insert skip silently instead of throwing.
        return "INSERT OR IGNORE INTO `Host`(`uid`,`HostAndPort`,`FailureCount`) VALUES (nullif(?, 0),?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, net.velvatec.lotus.Host value) {
        // Binding order must match the column list above: uid, HostAndPort and FailureCount at
        // positions 1, 2 and 3.
        stmt.bindLong(1, value.uid);
        if (value.hostAndPort == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.hostAndPort);
        }
        stmt.bindLong(3, value.failureCount);
      }
    };
    this.__deletionAdapterOfHost = new EntityDeletionOrUpdateAdapter<net.velvatec.lotus.Host>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `Host` WHERE `uid` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, net.velvatec.lotus.Host value) {
        stmt.bindLong(1, value.uid);
      }
    };
    this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Host";
        return _query;
      }
    };
    this.__preparedStmtOfIncreaseCount = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Host SET FailureCount=FailureCount+1 WHERE uid=?";
        return _query;
      }
    };
    this.__preparedStmtOfResetHost = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Host SET FailureCount=0 WHERE HostAndPort=?";
        return _query;
      }
    };
  }

  @Override
  public long insert(Host host) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls it back.
    // The returned id is the new row id, or -1 when OR IGNORE skipped the row.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfHost.insertAndReturnId(host);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(Host host) {
    __db.beginTransaction();
    try {
      // Matches by uid only; a Host whose uid is in no row changes nothing.
      __deletionAdapterOfHost.handle(host);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteAll() {
    // The statement is acquired before the transaction and released after endTransaction in
    // finally, so it is returned even when the delete fails.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAll.acquire();
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteAll.release(_stmt);
    }
  }

  @Override
  public void increaseCount(long uid) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfIncreaseCount.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // An unknown uid updates zero rows without error. Example: a row with FailureCount 2 holds 3
      // after one call.
      _stmt.bindLong(_argIndex, uid);
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfIncreaseCount.release(_stmt);
    }
  }

  @Override
  public void resetHost(String hostAndPort) {
    final SupportSQLiteStatement _stmt = __preparedStmtOfResetHost.acquire();
    __db.beginTransaction();
    try {
      int _argIndex = 1;
      // A null address binds NULL, and since SQL equality with NULL is never true, such a call
      // resets no rows.
      if (hostAndPort == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, hostAndPort);
      }
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfResetHost.release(_stmt);
    }
  }

  @Override
  public List<Host> getAll() {
    // Ascending by FailureCount, so the least-failed hosts come first; rows with equal counts have
    // no set order.
    final String _sql = "SELECT * FROM Host ORDER BY failureCount";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      // Column positions are looked up by name once, before the loop; getColumnIndexOrThrow throws
      // if a column is absent.
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfHostAndPort = _cursor.getColumnIndexOrThrow("HostAndPort");
      final int _cursorIndexOfFailureCount = _cursor.getColumnIndexOrThrow("FailureCount");
      // Presized to the row count; an empty table yields an empty list, never null.
      final List<net.velvatec.lotus.Host> _result = new ArrayList<net.velvatec.lotus.Host>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final net.velvatec.lotus.Host _item;
        _item = new net.velvatec.lotus.Host();
        _item.uid = _cursor.getLong(_cursorIndexOfUid);
        _item.hostAndPort = _cursor.getString(_cursorIndexOfHostAndPort);
        _item.failureCount = _cursor.getInt(_cursorIndexOfFailureCount);
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed and the pooled query released even if mapping throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public int getCount() {
    final String _sql = "SELECT count(*) FROM Host";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _result;
      // count(*) returns one row; the 0 fallback only covers a cursor with no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public net.velvatec.lotus.Host pickOneHost() {
    // The host with the fewest failures. This returns null when the table is empty.
    final String _sql = "SELECT * FROM Host ORDER BY failureCount LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = __db.query(_statement);
    try {
      final int _cursorIndexOfUid = _cursor.getColumnIndexOrThrow("uid");
      final int _cursorIndexOfHostAndPort = _cursor.getColumnIndexOrThrow("HostAndPort");
      final int _cursorIndexOfFailureCount = _cursor.getColumnIndexOrThrow("FailureCount");
      final net.velvatec.lotus.Host _result;
      if(_cursor.moveToFirst()) {
        _result = new net.velvatec.lotus.Host();
        _result.uid = _cursor.getLong(_cursorIndexOfUid);
        _result.hostAndPort = _cursor.getString(_cursorIndexOfHostAndPort);
        _result.failureCount = _cursor.getInt(_cursorIndexOfFailureCount);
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
