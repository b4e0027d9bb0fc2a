/*
 * Drives the Info, Settings and Authorize screens under Robolectric the way a user reaches them,
 * through toolbar menu items and fab buttons. It checks what each screen writes to the "Settings"
 * preferences and to the app's database. Each test starts from TestSupport.reset. Every activity
 * opened through open is recorded so that tearDown can destroy it and drain the main looper.
 * Results that the app produces on other threads are awaited with waitFor rather than read at
 * once.
 */
package net.velvatec.lotus;

import static net.velvatec.lotus.TestSupport.count;
import static net.velvatec.lotus.TestSupport.passcode;
import static net.velvatec.lotus.TestSupport.query;
import static net.velvatec.lotus.TestSupport.settings;
import static net.velvatec.lotus.TestSupport.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Controllers of every activity a test opened, in order, so a test can open several screens,
     * the same one twice included, and tearDown still destroys each of them.
     */
    private final List<ActivityController<?>> opened = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        // Dropping the database singleton and the service flag keeps rows and state left by an
        // earlier test out of this test's checks.
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        for (ActivityController<?> controller : opened) TestSupport.finish(controller);
    }

    /**
     * Takes the activity through setup (create, start, resume) with the given intent and records
     * its controller for tearDown before handing back the activity.
     */
    private <T extends Activity> T open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    /** Opens the Info screen from the main menu, as a user does. */
    private InfoActivity openInfo() {
        PuffActivity puff = open(PuffActivity.class, null);
        ((Toolbar) puff.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_info, 0);
        return open(InfoActivity.class, shadowOf(puff).getNextStartedActivity());
    }

    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void infoShowsTheTerminalAndTheVersion() throws Exception {
        InfoActivity info = openInfo();
        // The info text is filled in off the main thread, so the test polls until it is non-empty
        // before reading it.
        waitFor(() -> text(info, R.id.SystemInformation).length() > 0);
        String shown = text(info, R.id.SystemInformation);
        // The terminal ID is one the app stored itself; the test reads it back and only demands
        // six digits, 100000 to 999999.
        int id = settings().getInt("terminal_id", 0);
        assertTrue(id >= 100000 && id <= 999999);
        assertTrue(shown, shown.startsWith("Terminal ID : " + id + "\nPrivilege level : 0\nVersion : 1.01\n"));
        // The build time is formatted through the default locale's date-time format, so the
        // expected text follows the machine's locale and time zone.
        assertTrue(shown, shown.contains("Build time : " + DateFormat.getDateTimeInstance().format(new Date(1584573198684L))));
        assertTrue(shown, shown.contains("Work group : 1"));
    }

    @Test
    public void settingsStoresTheAccountThatConnectUses() {
        InfoActivity info = openInfo();
        info.findViewById(R.id.fab).performClick();
        // The recorded intent is kept and used again below to reopen the Settings screen.
        Intent toSettings = shadowOf(info).getNextStartedActivity();
        SettingsActivity settingsScreen = open(SettingsActivity.class, toSettings);
        // passcode appends the first four MD5 characters of the hex digits, giving an account the
        // app accepts.
        String account = passcode("0123456789abcdef");
        ((EditText) settingsScreen.findViewById(R.id.account)).setText(account);
        ((EditText) settingsScreen.findViewById(R.id.admin)).setText("1234");
        settingsScreen.findViewById(R.id.fab).performClick();
        assertEquals(account, settings().getString("account", ""));
        assertEquals("1234", settings().getString("admin", ""));

        // Reopening with the same intent shows that the saved values are loaded back into both
        // fields.
        SettingsActivity again = open(SettingsActivity.class, toSettings);
        assertEquals(account, text(again, R.id.account));
        assertEquals("1234", text(again, R.id.admin));

        PuffActivity puff = open(PuffActivity.class, null);
        // Services recorded earlier are cleared, so the service found next can only come from the
        // connect item.
        shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
        ((Toolbar) puff.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(R.id.action_connect, 0);
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertNotNull(service);
        assertEquals(PuffService.class.getName(), service.getComponent().getClassName());
    }

    @Test
    public void authorizeQueuesTheLevelOfATerminal() throws Exception {
        // Both account and admin hold valid passcodes before Info opens, and with them the Info
        // toolbar shows no menu items.
        settings().edit().putString("account", passcode("0123456789abcdef")).putString("admin", passcode("fedcba9876543210")).apply();
        assertFalse(((Toolbar) openInfo().findViewById(R.id.toolbar)).getMenu().hasVisibleItems());

        AuthorizeActivity authorize = open(AuthorizeActivity.class, null);
        EditText terminal = authorize.findViewById(R.id.TerminalID);
        EditText level = authorize.findViewById(R.id.PrivilegeLevel);
        terminal.setText("123456");
        // With only the terminal filled in and the level empty, the fab reports "error input".
        authorize.findViewById(R.id.fab).performClick();
        assertEquals("error input", text(authorize, R.id.errorAuthMessage));

        level.setText("3");
        authorize.findViewById(R.id.fab).performClick();
        // A complete entry is echoed as "terminal=level", and both fields are then cleared for the
        // next entry.
        assertEquals("123456=3", text(authorize, R.id.errorAuthMessage));
        assertEquals("", terminal.getText().toString());
        assertEquals("", level.getText().toString());
        // The buffer row is written on another thread, so the test polls until exactly one row
        // exists.
        waitFor(() -> count("SELECT * FROM UploadBuffer") == 1);
        try (Cursor c = query("SELECT dst_channel, data_type, data_conent FROM UploadBuffer")) {
            assertTrue(c.moveToFirst());
            // The queued row must carry channel 112, type -108 and the echoed text's bytes in the
            // default charset as its payload.
            assertEquals(112, c.getInt(0));
            assertEquals(-108, c.getInt(1));
            assertArrayEquals("123456=3".getBytes(), c.getBlob(2));
        }
    }
}
