package net.velvatec.lotus;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Query;

import java.util.List;

@Dao
public interface RecordDao {
    /**
     * The records of a station from time on, oldest first.
     */
    @Query("SELECT * FROM Record WHERE station=:station AND time>=:time ORDER BY time")
    List<Record> getAllValue(long station, long time);
}
