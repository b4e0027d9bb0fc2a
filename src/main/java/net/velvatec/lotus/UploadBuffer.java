/*
 * One queued outgoing item: its destination channel and id, a data type, two times and an optional
 * byte payload, under an id the database assigns.
 */
package net.velvatec.lotus;

import android.arch.persistence.room.ColumnInfo;
import android.arch.persistence.room.Entity;
import android.arch.persistence.room.PrimaryKey;

//===========Table: UploadBuffer

@Entity(tableName = "UploadBuffer")
class UploadBuffer {
    @PrimaryKey(autoGenerate = true)
    public long uid;

    @ColumnInfo(name = "dst_channel")
    public int dstChannel;
    @ColumnInfo(name = "dst_id")
    public long dstID;
    @ColumnInfo(name = "data_type")
    public int dataType;
    @ColumnInfo(name = "data_ctime")
    public long dataCTime;
    @ColumnInfo(name = "data_Mtime")
    public long dataMTime;
    /**
     * Queries must use the column name as spelled here, data_conent.
     */
    @ColumnInfo(name = "data_conent")
    public byte[] dataContent;
}
