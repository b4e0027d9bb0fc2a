/*
 * Room DAO that runs a caller-supplied raw SQL query and returns its result as an int.
 */
package net.velvatec.lotus;

import android.arch.persistence.db.SupportSQLiteQuery;
import android.arch.persistence.room.Dao;
import android.arch.persistence.room.RawQuery;

@Dao
public interface DVacuumDao {
    @RawQuery
    int vacuum(SupportSQLiteQuery supportSQLiteQuery);
}
