/*
 * Room entity mapped to the Device table and keyed by station, holding status, pm25 and Name, each
 * paired with its own time field.
 */
package net.velvatec.lotus;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

//===========Table: Device

@Entity(tableName="Device")
class Device {
    @PrimaryKey
    public long station;

    @ColumnInfo
    public long status;
    public long timeStatus;
    public long pm25;
    public long timePM25;
    public String Name;
    public long NameTime;
}
