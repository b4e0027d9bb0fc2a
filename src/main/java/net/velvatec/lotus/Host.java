package net.velvatec.lotus;

import android.arch.persistence.room.Entity;
import android.arch.persistence.room.Index;
import android.arch.persistence.room.PrimaryKey;

/**
 * The unique index makes a second insert of the same hostAndPort a conflict, which HostDao skips.
 */
@Entity(tableName = "Host", indices = @Index(value = {"hostAndPort"}, unique = true))
public class Host {
    @PrimaryKey(autoGenerate = true)
    public long uid;

    public String hostAndPort; // 203.0.113.1:123
    public int failureCount;
}
