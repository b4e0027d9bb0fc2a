/*
 * Room database over four entity tables that hands out one DAO per table, plus DVacuumDao for raw
 * queries that yield one number. MIGRATION_1_2 carries a version 1 file to version 2 by creating
 * the Host table and its index.
 */
package net.velvatec.lotus;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.Database;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.migration.Migration;

@Database(entities = {Device.class, Record.class, UploadBuffer.class, Host.class}, version = 2)
public abstract class AppDatabase extends RoomDatabase {
    public abstract DeviceDao deviceDao();

    public abstract RecordDao recordDao();

    public abstract UploadBufferDao uploadBufferDao();

    public abstract HostDao hostDao();

    public abstract DVacuumDao dVacuumDao();

    /**
     * Version 2 added the Host table, created as AppDatabase_Impl.createAllTables does.
     */
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("CREATE TABLE IF NOT EXISTS `Host` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `HostAndPort` TEXT, `FailureCount` INTEGER NOT NULL)");
            // The unique index makes a repeated HostAndPort fail to insert, and the tests rely on
            // that to see a repeated address refused.
            database.execSQL("CREATE UNIQUE INDEX `index_Host_HostAndPort` ON `Host` (`HostAndPort`)");
        }
    };
}
