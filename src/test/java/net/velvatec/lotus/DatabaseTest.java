/*
 * Robolectric tests of the Room schema and DAOs. They fill tables through the DAOs or raw SQL,
 * then read back through the DAOs, a raw cursor or DVacuumDao, and compare exact rows and orders.
 * The database is reached only through TestSupport.db, with DAO calls wrapped in off. One test
 * writes a version 1 file by hand so that opening it runs the migration.
 */
package net.velvatec.lotus;

import static net.velvatec.lotus.TestSupport.count;
import static net.velvatec.lotus.TestSupport.db;
import static net.velvatec.lotus.TestSupport.off;
import static net.velvatec.lotus.TestSupport.query;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.arch.persistence.db.SimpleSQLiteQuery;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DatabaseTest {
    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    /**
     * Sets the status, PM2.5 and name times all to time, with status 1 and pm25 10, so that later
     * updates can be compared against a single time.
     */
    private static Device device(long station, long time, String name) {
        Device d = new Device();
        d.station = station;
        d.status = 1;
        d.timeStatus = time;
        d.pm25 = 10;
        d.timePM25 = time;
        d.Name = name;
        d.NameTime = time;
        return d;
    }

    private static Host host(String address) {
        Host h = new Host();
        h.hostAndPort = address;
        return h;
    }

    /**
     * Adds Record rows with raw SQL and type 0, because RecordDao only reads. The key of station,
     * type and time allows a given station and time only once.
     */
    private static void addRecord(long station, long time, long value) {
        db().getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO Record (station, time, type, value) VALUES (?, ?, 0, ?)",
                new Object[]{station, time, value});
    }

    @Test
    public void storesAndReadsEveryTable() throws Exception {
        AppDatabase db = db();
        UploadBuffer item = new UploadBuffer();
        item.dstChannel = 96;
        item.dstID = 5;
        item.dataType = -103;
        item.dataContent = new byte[]{1, 2};
        // An UploadBuffer whose uid is still 0 must come back with a new positive row id.
        assertTrue(off(() -> db.uploadBufferDao().insert(item)) > 0);
        off(() -> db.deviceDao().insertAll(device(7, 100, "Hall"), device(3, 100, null)));
        off(() -> db.hostDao().insert(host("127.0.0.1:9")));
        // The rows go in out of time order, and one belongs to station 8, so the read below checks
        // the station filter, the time bound and the sorting at once.
        addRecord(7, 300, 30);
        addRecord(7, 100, 10);
        addRecord(7, 200, 20);
        addRecord(8, 250, 99);

        List<Device> devices = off(() -> db.deviceDao().getAll(100));
        assertEquals(2, devices.size());
        assertEquals("Hall", off(() -> db.deviceDao().getName(7)));
        // Stations come back ascending, 3 before 7, although 7 was inserted first.
        assertEquals(List.of(3L, 7L), off(() -> db.deviceDao().getAllStation()));
        assertEquals("127.0.0.1:9", off(() -> db.hostDao().pickOneHost()).hostAndPort);
        // For station 7 from time 150 on, the row at 100 is dropped and 200 then 300 remain in
        // time order; station 8's row at 250 is left out.
        List<Record> records = off(() -> db.recordDao().getAllValue(7, 150));
        assertEquals(2, records.size());
        assertEquals(200, records.get(0).time);
        assertEquals(30, records.get(1).value);
        // Reads the raw columns, using the data_conent spelling, to confirm the bound fields
        // reached their columns.
        try (Cursor c = query("SELECT dst_channel, dst_id, data_type, data_conent FROM UploadBuffer")) {
            assertTrue(c.moveToFirst());
            assertEquals(96, c.getInt(0));
            assertEquals(5, c.getLong(1));
            assertEquals(-103, c.getInt(2));
            assertArrayEquals(new byte[]{1, 2}, c.getBlob(3));
        }
        // vacuum returns the first column of the first row: the count 2 here, and 0 for the next
        // query because it matches no row.
        assertEquals(2, (int) off(() -> db.dVacuumDao().vacuum(new SimpleSQLiteQuery("SELECT count(*) FROM Device"))));
        assertEquals(0, (int) off(() -> db.dVacuumDao().vacuum(new SimpleSQLiteQuery("SELECT station FROM Device WHERE station=?", new Object[]{9}))));
    }

    @Test
    public void deviceMovesOnlyForwardInTime() throws Exception {
        DeviceDao dao = db().deviceDao();
        off(() -> dao.insert(device(7, 100, "Hall")));
        // These updates at time 200 move the status, the value and the name forward.
        off(() -> { dao.updateStatus(7, 2, 200); dao.updateValue(7, 20, 200); dao.updateName(7, 200, "Yard"); return null; });
        // The status and name updates at 150 are older, and the value update at 200 only equals
        // the stored time. All three must leave the row as it is, so a change needs a strictly
        // later time.
        off(() -> { dao.updateStatus(7, 3, 150); dao.updateValue(7, 30, 200); dao.updateName(7, 150, "Late"); return null; });
        Device d = off(() -> dao.getAll(0)).get(0);
        assertEquals(2, d.status);
        assertEquals(200, d.timeStatus);
        assertEquals(20, d.pm25);
        assertEquals(200, d.timePM25);
        assertEquals("Yard", d.Name);
        assertEquals(200, d.NameTime);
        // Inserting a station that already exists returns -1 rather than replacing the row or
        // throwing.
        assertEquals(-1L, (long) off(() -> dao.insert(device(7, 300, "Again"))));
    }

    @Test
    public void hostsAreUniqueAndTheLeastFailedComesFirst() throws Exception {
        HostDao dao = db().hostDao();
        long first = off(() -> dao.insert(host("127.0.0.1:9")));
        assertTrue(first > 0);
        // A second host with the same address is refused with -1 because of the unique HostAndPort
        // index.
        assertEquals(-1L, (long) off(() -> dao.insert(host("127.0.0.1:9"))));
        long second = off(() -> dao.insert(host("127.0.0.1:10")));
        off(() -> dao.insert(host("127.0.0.1:11")));
        // Failure counts become 2 for port 9, 1 for port 10 and 0 for port 11.
        off(() -> { dao.increaseCount(first); dao.increaseCount(first); dao.increaseCount(second); return null; });
        assertEquals(3, (int) off(dao::getCount));
        List<Host> hosts = off(dao::getAll);
        // getAll lists hosts with the fewest failures first: 11, then 10, then 9.
        assertEquals(List.of("127.0.0.1:11", "127.0.0.1:10", "127.0.0.1:9"),
                List.of(hosts.get(0).hostAndPort, hosts.get(1).hostAndPort, hosts.get(2).hostAndPort));
        // Five picks in a row all return the host with no failures, so the choice follows the
        // failure count.
        for (int i = 0; i < 5; i++) {
            assertEquals("127.0.0.1:11", off(dao::pickOneHost).hostAndPort);
        }
    }

    @Test
    public void versionOneFileOpensAsVersionTwo() throws Exception {
        // Writes, under the name db() is expected to open, the three version 1 tables and one
        // Device row, then marks the file as version 1.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(
                RuntimeEnvironment.getApplication().getDatabasePath("database-name"), null);
        old.execSQL("CREATE TABLE `Device` (`station` INTEGER NOT NULL, `status` INTEGER NOT NULL, `timeStatus` INTEGER NOT NULL, `pm25` INTEGER NOT NULL, `timePM25` INTEGER NOT NULL, `Name` TEXT, `NameTime` INTEGER NOT NULL, PRIMARY KEY(`station`))");
        old.execSQL("CREATE TABLE `Record` (`station` INTEGER NOT NULL, `time` INTEGER NOT NULL, `type` INTEGER NOT NULL, `value` INTEGER NOT NULL, PRIMARY KEY(`station`, `type`, `time`))");
        old.execSQL("CREATE TABLE `UploadBuffer` (`uid` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `dst_channel` INTEGER NOT NULL, `dst_id` INTEGER NOT NULL, `data_type` INTEGER NOT NULL, `data_ctime` INTEGER NOT NULL, `data_Mtime` INTEGER NOT NULL, `data_conent` BLOB)");
        old.execSQL("INSERT INTO Device VALUES (7, 1, 100, 10, 100, 'Hall', 100)");
        old.setVersion(1);
        old.close();

        // Opening the file through db() must run MIGRATION_1_2. The old row survives, the version
        // reads 2, and the new Host table enforces its unique index.
        assertEquals("Hall", off(() -> db().deviceDao().getName(7)));
        assertEquals(2, db().getOpenHelper().getReadableDatabase().getVersion());
        assertTrue(off(() -> db().hostDao().insert(host("127.0.0.1:9"))) > 0);
        assertEquals(-1L, (long) off(() -> db().hostDao().insert(host("127.0.0.1:9"))));
    }

    @Test
    public void clearAllTablesEmptiesEveryTable() throws Exception {
        AppDatabase db = db();
        off(() -> db.deviceDao().insert(device(7, 100, null)));
        off(() -> db.hostDao().insert(host("127.0.0.1:9")));
        off(() -> db.uploadBufferDao().insert(new UploadBuffer()));
        addRecord(7, 100, 10);
        // clearAllTables goes through off like the DAO calls, and all four tables must be empty
        // afterwards.
        off(() -> { db.clearAllTables(); return null; });
        for (String table : new String[]{"Device", "Host", "UploadBuffer", "Record"}) {
            assertEquals(table, 0, count("SELECT * FROM " + table));
        }
    }
}
