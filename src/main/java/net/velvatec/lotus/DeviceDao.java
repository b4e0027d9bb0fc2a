/*
 * Room DAO for Device rows keyed by station. It provides inserts that skip stations already
 * present, updates that set one value together with its time, lookups by station, and a clear of
 * the whole table.
 */
package net.velvatec.lotus;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;
import android.arch.persistence.room.OnConflictStrategy;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface DeviceDao {
    @Query("SELECT * FROM Device Where station=:station")
    List<Device> getAll(long station);

    /**
     * With IGNORE, a device whose station already exists is not inserted, and its slot in the
     * result holds -1 instead of a row id.
     */
    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long[] insertAll(Device... devices);

    @Insert(onConflict = OnConflictStrategy.IGNORE)
    long insert(Device device);

    @Query("DELETE FROM Device")
    void clearTable();

    @Query("Update Device SET [status]=:status, timeStatus=:timeStatus WHERE station=:station ")
    void updateStatus(long station,long status,long timeStatus);

    @Query("Update Device SET pm25=:pm25,timePM25=:timePM25 WHERE station=:station")
    void updateValue(long station,long pm25,long timePM25);

    @Query("Update Device SET Name=:name,NameTime=:nameTime WHERE station=:station")
    void updateName(long station,long nameTime,String name);

    @Query("Select Name from Device Where station=:station")
    String getName(long station);

    @Query("SELECT Distinct station FROM Device Order By [station]")
    List<Long> getAllStation();
}
