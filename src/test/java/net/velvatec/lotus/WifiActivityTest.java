/*
 * Runs WifiActivity against a TCP port on this machine, stored as "device_host" and "device_port"
 * before each screen opens. One test receives the SSID and password with a SensorStandIn thread on
 * a free port. Another points at a port that was just released, so every connection attempt fails.
 * A third sends an empty SSID. The tests compare the progress lines the activity appends to mylog.
 */
package net.velvatec.lotus;

import static net.velvatec.lotus.TestSupport.settings;
import static net.velvatec.lotus.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import java.net.ServerSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import sensor.SensorStandIn;

@RunWith(RobolectricTestRunner.class)
public class WifiActivityTest {
    /**
     * The screen in use; open destroys the previous one before building another, and tearDown
     * destroys the last.
     */
    private ActivityController<WifiActivity> controller;

    @After
    public void tearDown() {
        TestSupport.finish(controller);
    }

    /** Points the app at a port of this machine and opens the screen. */
    private WifiActivity open(int port) {
        settings().edit().putString("device_host", "127.0.0.1").putInt("device_port", port).apply();
        // Destroying the earlier screen first keeps a single WifiActivity alive at a time.
        if (controller != null) TestSupport.finish(controller);
        controller = Robolectric.buildActivity(WifiActivity.class).setup();
        return controller.get();
    }

    private static void send(WifiActivity activity, String ssid, String pswd) {
        ((EditText) activity.findViewById(R.id.ssid)).setText(ssid);
        ((EditText) activity.findViewById(R.id.pswd)).setText(pswd);
        activity.findViewById(R.id.fab).performClick();
    }

    private static String log(WifiActivity activity) {
        return ((TextView) activity.findViewById(R.id.mylog)).getText().toString();
    }

    @Test
    public void setupReachesTheSensor() throws Exception {
        // Port 0 lets the system pick a free port, which is read back through getLocalPort.
        SensorStandIn sensor = new SensorStandIn(0);
        sensor.start();
        try {
            WifiActivity activity = open(sensor.server.getLocalPort());
            send(activity, "home", "secret");
            // The exchange runs off the main thread, so the test polls until the log reports
            // success.
            waitFor(() -> log(activity).contains("success"));
            assertEquals("connecting to the device\nsending SSID and password\nwaiting for the result\nsuccess\n", log(activity));
            // The listener kept the values from the "ssid=" and "pswd=" lines it read, so these
            // match what was typed.
            assertEquals("home", sensor.ssid);
            assertEquals("secret", sensor.pswd);

            // A new screen comes up prefilled with the last sent values, which shows they were
            // stored.
            WifiActivity again = open(sensor.server.getLocalPort());
            assertEquals("home", ((EditText) again.findViewById(R.id.ssid)).getText().toString());
            assertEquals("secret", ((EditText) again.findViewById(R.id.pswd)).getText().toString());
        } finally {
            // Closing the server makes the listener's accept fail, and its loop ends once it sees
            // the socket closed.
            sensor.server.close();
        }
    }

    @Test
    public void retriesWhileNothingListens() throws Exception {
        int port;
        // Binding port 0 and closing at once yields a port known to be free, so connections to it
        // are refused.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        WifiActivity activity = open(port);
        send(activity, "home", "secret");
        waitFor(() -> log(activity).contains("retry 0"));
        // Retries count down, starting at 9, and the test waits until "retry 0" appears.
        assertTrue(log(activity).startsWith("connecting to the device\nconnection failed, retry 9\nconnection failed, retry 8\n"));
        Thread.sleep(1100);
    }

    @Test
    public void emptySsidSendsNothing() {
        // Port 1 is never reached: an empty SSID stops the send before any connection, which
        // leaves the log empty.
        WifiActivity activity = open(1);
        send(activity, "", "secret");
        // The snackbar is shown through posted work, so the looper must run before its text is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        TextView snackbar = activity.findViewById(android.support.design.R.id.snackbar_text);
        assertEquals("EMPTY INPUT", snackbar.getText().toString());
        assertEquals("", log(activity));
    }
}
