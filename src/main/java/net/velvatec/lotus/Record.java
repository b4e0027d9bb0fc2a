/*
 * One reading as a Room row, keyed by station, type and time together.
 */
package net.velvatec.lotus;

import android.arch.persistence.room.Entity;

//===========Table: Record

@Entity(tableName = "Record", primaryKeys = {"station", "type", "time"})
class Record {
    public long station;
    public long time;
    public long type;
    public long value;
}
