/*
 * Implements the app's Room database. It creates, checks and opens the SQLite schema for the
 * Device, Record, UploadBuffer and Host tables at schema version 2, and hands out one lazily built
 * DAO of each kind. createOpenHelper wraps a RoomOpenHelper delegate in the configured open-helper
 * factory. Room calls createAllTables on a new file, validateMigration after migrations, and
 * onOpen each time the file opens; onOpen stores the connection and starts the invalidation
 * tracker before user callbacks run. clearAllTables empties every table in one transaction, then
 * checkpoints and vacuums. The DAO getters share the instance lock.
 */
package net.velvatec.lotus;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field is volatile so that the unlocked null check in its getter sees a fully built
   * instance published by another thread; all five start null and are set at most once.
   */
  private volatile DeviceDao _deviceDao;

  private volatile RecordDao _recordDao;

  private volatile UploadBufferDao _uploadBufferDao;

  private volatile HostDao _hostDao;

  private volatile DVacuumDao _dVacuumDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate(2) declares schema version 2. The first hash string equals the identity_hash row
    // written below, and RoomOpenHelper compares the stored value with these strings to detect a
    // file whose schema no longer matches the entities.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(2) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Device` (`station` INTEGER NOT NULL, `status` INTEGER NOT NULL, `timeStatus` INTEGER NOT NULL, `pm25` INTEGER NOT NULL, `timePM25` INTEGER NOT NULL, `Name` TEXT, `NameTime` INTEGER NOT NULL, PRIMARY KEY(`station`))");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Record` (`station` INTEGER NOT NULL, `time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`station`, `type`, `time`))");
        // uid is AUTOINCREMENT, so SQLite never reuses the id of a deleted row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `UploadBuffer` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dst_channel` INTEGER NOT NULL, `dst_id` INTEGER NOT NULL, `data_type` INTEGER NOT NULL, `data_ctime` INTEGER NOT NULL, `data_Mtime` INTEGER NOT NULL, `data_conent` BLOB)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `Host` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `HostAndPort` TEXT, `FailureCount` INTEGER NOT NULL)");
        // The unique index makes an insert fail when another Host row already has the same
        // non-null HostAndPort; several NULLs can still coexist because the column is nullable.
        _db.execSQL("CREATE UNIQUE INDEX `index_Host_HostAndPort` ON `Host` (`HostAndPort`)");
        // room_master_table holds a single row with id 42, and Room reads its identity_hash on
        // open to tell whether the file matches this schema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"98da5fa1e2f3fcbf7b242f9d0fad2818\")");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Indexes are removed together with their table, so dropping Host also removes
        // index_Host_HostAndPort; room_master_table is left in place.
        _db.execSQL("DROP TABLE IF EXISTS `Device`");
        _db.execSQL("DROP TABLE IF EXISTS `Record`");
        _db.execSQL("DROP TABLE IF EXISTS `UploadBuffer`");
        _db.execSQL("DROP TABLE IF EXISTS `Host`");
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // mCallbacks may be null, hence the guard; registered callbacks run in list order after
        // all tables exist.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase must be set before the tracker is initialised and before user callbacks run,
        // so anything they do through this database uses the connection that was just opened.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        // Each expected TableInfo lists its columns as name, type, not-null flag and primary-key
        // position (0 for none). It must equal what TableInfo.read finds in the file, otherwise
        // opening fails with an IllegalStateException that shows both shapes.
        final HashMap<String, TableInfo.Column> _columnsDevice = new HashMap<String, TableInfo.Column>(7);
        _columnsDevice.put("station", new TableInfo.Column("station", "INTEGER", true, 1));
        _columnsDevice.put("status", new TableInfo.Column("status", "INTEGER", true, 0));
        _columnsDevice.put("timeStatus", new TableInfo.Column("timeStatus", "INTEGER", true, 0));
        _columnsDevice.put("pm25", new TableInfo.Column("pm25", "INTEGER", true, 0));
        _columnsDevice.put("timePM25", new TableInfo.Column("timePM25", "INTEGER", true, 0));
        // Name is TEXT without NOT NULL, so it is the only nullable Device column, matching the
        // CREATE statement.
        _columnsDevice.put("Name", new TableInfo.Column("Name", "TEXT", false, 0));
        _columnsDevice.put("NameTime", new TableInfo.Column("NameTime", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysDevice = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesDevice = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoDevice = new TableInfo("Device", _columnsDevice, _foreignKeysDevice, _indicesDevice);
        final TableInfo _existingDevice = TableInfo.read(_db, "Device");
        if (! _infoDevice.equals(_existingDevice)) {
          throw new IllegalStateException("Migration didn't properly handle Device(net.velvatec.lotus.Device).\n"
                  + " Expected:\n" + _infoDevice + "\n"
                  + " Found:\n" + _existingDevice);
        }
        final HashMap<String, TableInfo.Column> _columnsRecord = new HashMap<String, TableInfo.Column>(4);
        // Positions follow PRIMARY KEY(station, type, time): station is 1, type is 2 and time is
        // 3, even though time is declared before type in the table.
        _columnsRecord.put("station", new TableInfo.Column("station", "INTEGER", true, 1));
        _columnsRecord.put("time", new TableInfo.Column("time", "INTEGER", true, 3));
        _columnsRecord.put("type", new TableInfo.Column("type", "INTEGER", true, 2));
        _columnsRecord.put("value", new TableInfo.Column("value", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysRecord = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesRecord = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoRecord = new TableInfo("Record", _columnsRecord, _foreignKeysRecord, _indicesRecord);
        final TableInfo _existingRecord = TableInfo.read(_db, "Record");
        if (! _infoRecord.equals(_existingRecord)) {
          throw new IllegalStateException("Migration didn't properly handle Record(net.velvatec.lotus.Record).\n"
                  + " Expected:\n" + _infoRecord + "\n"
                  + " Found:\n" + _existingRecord);
        }
        final HashMap<String, TableInfo.Column> _columnsUploadBuffer = new HashMap<String, TableInfo.Column>(7);
        _columnsUploadBuffer.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsUploadBuffer.put("dst_channel", new TableInfo.Column("dst_channel", "INTEGER", true, 0));
        _columnsUploadBuffer.put("dst_id", new TableInfo.Column("dst_id", "INTEGER", true, 0));
        _columnsUploadBuffer.put("data_type", new TableInfo.Column("data_type", "INTEGER", true, 0));
        _columnsUploadBuffer.put("data_ctime", new TableInfo.Column("data_ctime", "INTEGER", true, 0));
        _columnsUploadBuffer.put("data_Mtime", new TableInfo.Column("data_Mtime", "INTEGER", true, 0));
        _columnsUploadBuffer.put("data_conent", new TableInfo.Column("data_conent", "BLOB", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysUploadBuffer = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesUploadBuffer = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoUploadBuffer = new TableInfo("UploadBuffer", _columnsUploadBuffer, _foreignKeysUploadBuffer, _indicesUploadBuffer);
        final TableInfo _existingUploadBuffer = TableInfo.read(_db, "UploadBuffer");
        if (! _infoUploadBuffer.equals(_existingUploadBuffer)) {
          throw new IllegalStateException("Migration didn't properly handle UploadBuffer(net.velvatec.lotus.UploadBuffer).\n"
                  + " Expected:\n" + _infoUploadBuffer + "\n"
                  + " Found:\n" + _existingUploadBuffer);
        }
        final HashMap<String, TableInfo.Column> _columnsHost = new HashMap<String, TableInfo.Column>(3);
        _columnsHost.put("uid", new TableInfo.Column("uid", "INTEGER", true, 1));
        _columnsHost.put("HostAndPort", new TableInfo.Column("HostAndPort", "TEXT", false, 0));
        _columnsHost.put("FailureCount", new TableInfo.Column("FailureCount", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysHost = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesHost = new HashSet<TableInfo.Index>(1);
        // The Host check also compares indexes, so after any migration the unique index must still
        // exist with the same name and its single column.
        _indicesHost.add(new TableInfo.Index("index_Host_HostAndPort", true, Arrays.asList("HostAndPort")));
        final TableInfo _infoHost = new TableInfo("Host", _columnsHost, _foreignKeysHost, _indicesHost);
        final TableInfo _existingHost = TableInfo.read(_db, "Host");
        if (! _infoHost.equals(_existingHost)) {
          throw new IllegalStateException("Migration didn't properly handle Host(net.velvatec.lotus.Host).\n"
                  + " Expected:\n" + _infoHost + "\n"
                  + " Found:\n" + _existingHost);
        }
      }
    }, "98da5fa1e2f3fcbf7b242f9d0fad2818", "6d894521db8fec132088e271cc087cc8");
    // The helper is built from the context and file name in the Room configuration plus the
    // callback above, so every open of that file goes through the delegate.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
            .name(configuration.name)
            .callback(_openCallback)
            .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Lists the four tables whose changes the tracker watches; the list must stay in step with the
    // tables created in createAllTables.
    return new InvalidationTracker(this, "Device","Record","UploadBuffer","Host");
  }

  @Override
  public void clearAllTables() {
    // Throws if called on the main thread, because deleting every row and vacuuming can block for
    // a long time.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // The four DELETEs run in one transaction, so either all tables are emptied or, if one
      // fails, none are.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `Device`");
      _db.execSQL("DELETE FROM `Record`");
      _db.execSQL("DELETE FROM `UploadBuffer`");
      _db.execSQL("DELETE FROM `Host`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
      // After the transaction ends, even on failure, a full WAL checkpoint writes pending pages
      // into the main file and VACUUM then shrinks it. VACUUM is skipped while an outer
      // transaction is still open, because SQLite cannot vacuum inside one.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  public DeviceDao deviceDao() {
    // Double-checked locking: the fast path returns an existing DAO without locking. Otherwise the
    // check repeats under the instance lock, so two threads racing here build only one
    // DeviceDao_Impl. The other four getters follow the same pattern.
    if (_deviceDao != null) {
      return _deviceDao;
    } else {
      synchronized(this) {
        if(_deviceDao == null) {
          _deviceDao = new DeviceDao_Impl(this);
        }
        return _deviceDao;
      }
    }
  }

  @Override
  public RecordDao recordDao() {
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDao_Impl(this);
        }
        return _recordDao;
      }
    }
  }

  @Override
  public UploadBufferDao uploadBufferDao() {
    if (_uploadBufferDao != null) {
      return _uploadBufferDao;
    } else {
      synchronized(this) {
        if(_uploadBufferDao == null) {
          _uploadBufferDao = new UploadBufferDao_Impl(this);
        }
        return _uploadBufferDao;
      }
    }
  }

  @Override
  public HostDao hostDao() {
    if (_hostDao != null) {
      return _hostDao;
    } else {
      synchronized(this) {
        if(_hostDao == null) {
          _hostDao = new HostDao_Impl(this);
        }
        return _hostDao;
      }
    }
  }

  @Override
  public DVacuumDao dVacuumDao() {
    if (_dVacuumDao != null) {
      return _dVacuumDao;
    } else {
      synchronized(this) {
        if(_dVacuumDao == null) {
          _dVacuumDao = new DVacuumDao_Impl(this);
        }
        return _dVacuumDao;
      }
    }
  }
}
