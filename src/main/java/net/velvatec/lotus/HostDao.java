/*
 * Room DAO over the Host table that ranks hosts by failure count. pickOneHost returns the row with
 * the fewest failures, or null when the table is empty. increaseCount adds a failure by uid, while
 * resetHost zeroes the count by address string. insert ignores a duplicate hostAndPort because of
 * the unique index and then returns -1.
 */
package net.velvatec.lotus;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Delete;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface HostDao {
    @Query("SELECT * FROM host ORDER by failureCount")
    List<Host> getAll();

    @Query("SELECT COUNT(uid) from Host")
    int getCount();

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(Host host);

    @Query("SELECT * FROM Host ORDER BY failureCount LIMIT 1")
    Host pickOneHost();

    @Query("UPDATE Host SET failureCount=0 WHERE hostAndPort=:hostAndPort")
    void resetHost(String hostAndPort);

    @Query("UPDATE Host SET failureCount=failureCount+1 WHERE uid=:uid")
    void increaseCount(long uid);

    @Delete
    void delete(Host host);

    @Query("DELETE FROM host")
    void deleteAll();
}
