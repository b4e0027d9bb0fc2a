package net.velvatec.lotus;

import android.arch.persistence.room.Dao;
import android.arch.persistence.room.Insert;

@Dao
public interface UploadBufferDao {
    /**
     * Returns the row id of the queued item.
     */
    @Insert
    long insert(UploadBuffer item);
}
