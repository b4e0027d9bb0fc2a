/*
 * Robolectric tests that drive PuffActivity through its device list, toolbar menu, dialogs and
 * EventBus events. They check what the activity shows and what it queues in UploadBuffer. Each
 * test stores devices, records or settings first, then launches the activity through controller,
 * which tearDown finishes. Results that appear later are awaited with waitFor on a condition, and
 * queued rows are read back with raw SQL.
 */
package net.velvatec.lotus;

import static net.velvatec.lotus.TestSupport.count;
import static net.velvatec.lotus.TestSupport.db;
import static net.velvatec.lotus.TestSupport.off;
import static net.velvatec.lotus.TestSupport.passcode;
import static net.velvatec.lotus.TestSupport.query;
import static net.velvatec.lotus.TestSupport.settings;
import static net.velvatec.lotus.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PuffActivityTest {
    /**
     * The station whose 8 bytes are the hex digits 0123456789abcdef. These are the digits the
     * passcode tests encode, and the list shows them when the station has no name.
     */
    private static final long STATION = 0x0123456789abcdefL;
    private final long now = System.currentTimeMillis();
    /**
     * Kept so tearDown can finish the activity; each launch replaces it.
     */
    private ActivityController<PuffActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.finish(controller);
    }

    /**
     * Stores a device with both times set to time and status 0x00030001, which the list is
     * expected to show as v3.
     */
    private void addDevice(long station, String name, long pm25, long time) throws Exception {
        Device d = new Device();
        d.station = station;
        d.status = 0x00030001;
        d.timeStatus = time;
        d.pm25 = pm25;
        d.timePM25 = time;
        d.Name = name;
        off(() -> db().deviceDao().insert(d));
    }

    private PuffActivity launch() throws Exception {
        controller = Robolectric.buildActivity(PuffActivity.class).setup();
        return controller.get();
    }

    private ListView list(PuffActivity activity) throws Exception {
        ListView list = activity.findViewById(R.id.DeviceListView);
        // Waits for more than one adapter item because the adapter ends with a null item after the
        // devices. It also waits for the rows to be laid out so that getChildAt works.
        waitFor(() -> list.getAdapter().getCount() > 1 && list.getChildCount() > 0 && !list.isLayoutRequested());
        return list;
    }

    private void menu(PuffActivity activity, int id) {
        ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(id, 0);
    }

    /**
     * Long-presses a row, picks an entry in the menu dialog that opens, and returns the dialog
     * that this entry opens in turn.
     */
    private AlertDialog longPress(ListView list, int row, int item) {
        list.getChildAt(row).performLongClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * 12 bytes: the station as a big-endian long followed by the int type; bind uses type 1 and
     * unbind type 0.
     */
    private static byte[] bindData(long station, int type) {
        return ByteBuffer.allocate(12).putLong(station).putInt(type).array();
    }

    /**
     * The cursor is left open on the first UploadBuffer row, so the caller must close it.
     */
    private Cursor queued() {
        Cursor c = query("SELECT dst_id, dst_channel, data_type, data_conent FROM UploadBuffer");
        assertTrue(c.moveToFirst());
        return c;
    }

    @Test
    public void listShowsRecentStationsWithTheirCurves() throws Exception {
        // Station 3 was last seen four days ago and must not be listed; the other two are within
        // the hour.
        addDevice(STATION, null, 50, now - 3600 * 1000);
        addDevice(2, "Hall", 10, now - 3600 * 1000);
        addDevice(3, "Old", 10, now - 4 * 24 * 3600 * 1000L);
        // One PM2.5 record from 90 minutes ago feeds the curve of the first station.
        db().getOpenHelper().getWritableDatabase().execSQL(
                "INSERT INTO Record (station, time, type, value) VALUES (?, ?, 0, 50)",
                new Object[]{STATION, now - 90 * 60 * 1000});
        ListView list = list(launch());

        // Two devices plus the trailing null item.
        assertEquals(3, list.getAdapter().getCount());
        assertNull(((Map<?, ?>) list.getAdapter().getItem(2)));
        View row = list.getAdapter().getView(0, null, list);
        // A station with no name is shown as its 16 hex digits. Its pm25 of 50 shows as AQI 118
        // with ic_level2, while Hall's pm25 of 10 gets ic_level0.
        assertEquals("0123456789abcdef", text(row, R.id.tool_name));
        assertEquals("v3", text(row, R.id.tool_status));
        assertEquals("118", text(row, R.id.tool_value));
        assertEquals(new SimpleDateFormat("HH:mm").format(new Date(now - 3600 * 1000)), text(row, R.id.tool_timeValue));
        assertEquals(R.drawable.ic_level2, ((Map<?, ?>) list.getAdapter().getItem(0)).get("icon"));
        int[] curve = ((LotusCurveView) row.findViewById(R.id.tool_curve)).dataBuf;
        // The record's AQI lands in one of two adjacent curve slots depending on timing, so the
        // test checks their sum.
        assertEquals(118, curve[1350] + curve[1349]);
        assertEquals("Hall", text(list.getAdapter().getView(1, null, list), R.id.tool_name));
        assertEquals(R.drawable.ic_level0, ((Map<?, ?>) list.getAdapter().getItem(1)).get("icon"));
    }

    @Test
    public void titleAndListFollowTheEvents() throws Exception {
        // TOP_FLOOR and TOP_TIME_LONG set the title to F5 followed by the time.
        settings().edit().putInt("TOP_FLOOR", 5).putLong("TOP_TIME_LONG", now).apply();
        addDevice(2, "Hall", 10, now);
        PuffActivity activity = launch();
        String time = new SimpleDateFormat("HH:mm:ss").format(new Date(now));
        assertEquals("F5 " + time, activity.getTitle().toString());

        // An EVENT_TOP_INFO event replaces the floor with 3 and appends its text; the time stays
        // the same because the event carries the same instant.
        EventBus.getDefault().post(new MessageEvent(MessageEvent.EVENT_TOP_INFO, " up", 3, now));
        assertEquals("F3 " + time + " up", activity.getTitle().toString());

        ListView list = list(activity);
        // A device added after the list has loaded appears once EVENT_SQL_UPDATED is posted, and
        // the reload is polled for.
        addDevice(4, "Yard", 10, now);
        EventBus.getDefault().post(new MessageEvent(MessageEvent.EVENT_SQL_UPDATED, "", 0, 0));
        waitFor(() -> list.getAdapter().getCount() == 3);
    }

    @Test
    public void updateNoticeOpensTheLinkAndIsShownOnce() throws Exception {
        // A stored LastVersion makes launch show a notice whose message is LastInfo.
        settings().edit().putInt("LastVersion", 5).putString("LastInfo", "Fixes")
                .putString("LastLink", "https://example.invalid/lotus").apply();
        PuffActivity activity = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Fixes", shadowOf(dialog).getMessage().toString());
        // Dismissing with the negative button sets LastVersion to 0 and starts no activity.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(0, settings().getInt("LastVersion", -1));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Finishes the first activity before the second launch reuses controller.
        tearDown();

        settings().edit().putInt("LastVersion", 5).apply();
        activity = launch();
        // The positive button opens LastLink with ACTION_VIEW, and it also sets LastVersion to 0.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.invalid/lotus", view.getDataString());
        assertEquals(0, settings().getInt("LastVersion", -1));
    }

    @Test
    public void bindQueuesTheStationFromAValidPasscode() throws Exception {
        PuffActivity activity = launch();
        menu(activity, R.id.action_bind);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        EditText field = dialog.findViewById(R.id.hex_value);

        // Twenty characters without valid check characters: the label shows an ERROR text and the
        // dialog stays open.
        field.setText("0123456789abcdefzzzz");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertTrue(text(dialog.getWindow().getDecorView(), R.id.hex_label).startsWith("ERROR"));
        assertTrue(dialog.isShowing());

        field.setText(passcode("0123456789abcdef"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // The row appears only after the dialog has closed, so the test polls for it.
        waitFor(() -> count("SELECT * FROM UploadBuffer") == 1);
        try (Cursor c = queued()) {
            // Destination id 0 and channel 96, with bindData of type 1 as the payload.
            assertEquals(0, c.getLong(0));
            assertEquals(96, c.getInt(1));
            assertArrayEquals(bindData(STATION, 1), c.getBlob(3));
        }
    }

    @Test
    public void unbindQueuesTheShownStation() throws Exception {
        addDevice(STATION, "Hall", 10, now);
        ListView list = list(launch());
        // Entry 1 of the long-press menu opens the unbind dialog, filled in with the row's station
        // in hex and not editable.
        AlertDialog dialog = longPress(list, 0, 1);
        EditText field = dialog.findViewById(R.id.hex_value);
        assertEquals("0123456789abcdef", field.getText().toString());
        assertFalse(field.isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count("SELECT * FROM UploadBuffer") == 1);
        try (Cursor c = queued()) {
            assertEquals(96, c.getInt(1));
            // The same channel as bind, with type 0.
            assertArrayEquals(bindData(STATION, 0), c.getBlob(3));
        }
    }

    @Test
    public void renameQueuesOnlyANewName() throws Exception {
        addDevice(STATION, "Hall", 10, now);
        ListView list = list(launch());
        // Entry 0 opens the rename dialog, filled in with the current name.
        AlertDialog dialog = longPress(list, 0, 0);
        assertEquals("Hall", ((EditText) dialog.findViewById(R.id.name)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // No row is expected here, so there is no condition to poll; the test sleeps instead and
        // then checks that the unchanged name queued nothing.
        Thread.sleep(200);
        assertEquals(0, count("SELECT * FROM UploadBuffer"));

        dialog = longPress(list, 0, 0);
        ((EditText) dialog.findViewById(R.id.name)).setText("Kitchen");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> count("SELECT * FROM UploadBuffer") == 1);
        try (Cursor c = queued()) {
            assertEquals(0, c.getLong(0));
            // Rename uses channel 112 and data type -103, and its payload is the 8-byte station
            // followed by the bytes of the name.
            assertEquals(112, c.getInt(1));
            assertEquals(-103, c.getInt(2));
            assertArrayEquals(GlobeFunc.combineByteArray(ByteBuffer.allocate(8).putLong(STATION).array(),
                    "Kitchen".getBytes()), c.getBlob(3));
        }
    }
}
