/*
 * Inserts UploadBuffer rows through a Room insertion adapter that binds the seven fields in column
 * order. Each insert runs in its own transaction and returns the new row id.
 */
package net.velvatec.lotus;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;

public class UploadBufferDao_Impl implements UploadBufferDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter __insertionAdapterOfUploadBuffer;

  public UploadBufferDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The adapter is built once per DAO, and its compiled insert statement is reused for each
    // call.
    this.__insertionAdapterOfUploadBuffer = new EntityInsertionAdapter<UploadBuffer>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets SQLite assign a new uid when none is set.
        return "INSERT OR ABORT INTO `UploadBuffer`(`uid`,`dst_channel`,`dst_id`,`data_type`,`data_ctime`,`data_Mtime`,`data_conent`) VALUES (nullif(?, 0),?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, UploadBuffer value) {
        // A uid of 0, as in a freshly made UploadBuffer, becomes NULL through nullif in the query,
        // so SQLite assigns the next id.
        stmt.bindLong(1, value.uid);
        stmt.bindLong(2, value.dstChannel);
        stmt.bindLong(3, value.dstID);
        stmt.bindLong(4, value.dataType);
        stmt.bindLong(5, value.dataCTime);
        stmt.bindLong(6, value.dataMTime);
        // A missing payload is stored as SQL NULL, since the data_conent column accepts nulls.
        if (value.dataContent == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindBlob(7, value.dataContent);
        }
      }
    };
  }

  @Override
  public long insert(UploadBuffer item) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls the
    // insert back.
    __db.beginTransaction();
    try {
      long _result = __insertionAdapterOfUploadBuffer.insertAndReturnId(item);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }
}
