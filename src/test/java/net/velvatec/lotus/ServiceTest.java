/*
 * Checks how the connect and hang-up menu items, PuffService and PuffJobService follow the
 * "working" setting. Robolectric only records the app's requests to start the service, so
 * runStartedService plays the system's part and creates the service from the next recorded intent.
 * Menus are read through openMenu each time, so items are seen as prepared for the current state.
 * Each test resets the database and service flag first and destroys the activity afterwards.
 */
package net.velvatec.lotus;

import static net.velvatec.lotus.TestSupport.passcode;
import static net.velvatec.lotus.TestSupport.settings;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class ServiceTest {
    /**
     * Robolectric's view of the application, holding the queue of service intents the app asked to
     * start.
     */
    private final ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    private ActivityController<PuffActivity> controller;

    @Before
    public void setUp() throws Exception {
        TestSupport.reset();
    }

    @After
    public void tearDown() {
        TestSupport.finish(controller);
    }

    /** Opens the overflow menu as a user does, which prepares it anew, and returns it. */
    private Menu openMenu() {
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        // Hiding first makes the show a fresh opening, and idling the main looper runs the posted
        // preparation before the menu is read.
        toolbar.hideOverflowMenu();
        toolbar.showOverflowMenu();
        shadowOf(Looper.getMainLooper()).idle();
        return toolbar.getMenu();
    }

    private void choose(int id) {
        openMenu().performIdentifierAction(id, 0);
    }

    private PuffActivity launch() {
        controller = Robolectric.buildActivity(PuffActivity.class).setup();
        // Clearing here drops anything started while the activity came up, so later checks see
        // only intents caused by the test's choices.
        app.clearStartedServices();
        return controller.get();
    }

    /** The host's part: creates the service from the intent that the app started. */
    private ServiceController<PuffService> runStartedService() {
        Intent intent = app.getNextStartedService();
        assertNotNull(intent);
        // Creates the service and delivers the intent once, with flags 0 and start id 1.
        return Robolectric.buildService(PuffService.class, intent).create().startCommand(0, 1);
    }

    @Test
    public void connectRunsTheServiceOnlyWithAValidAccount() {
        launch();
        // Without a stored account, connect still sets "working" to true, but it starts no service
        // and the connect item stays.
        choose(R.id.action_connect);
        assertTrue(settings().getBoolean("working", false));
        assertNull(app.getNextStartedService());
        assertNotNull(openMenu().findItem(R.id.action_connect));

        settings().edit().putString("account", passcode("0123456789abcdef")).apply();
        choose(R.id.action_connect);
        PuffService service = runStartedService().get();
        // A foreground notification shows that the service, run from the recorded intent, called
        // startForeground.
        assertNotNull(shadowOf(service).getLastForegroundNotification());
        Menu menu = openMenu();
        // After a successful connect the hang-up item replaces connect.
        assertNotNull(menu.findItem(R.id.action_hangup));
        assertNull(menu.findItem(R.id.action_connect));
    }

    @Test
    public void hangUpStopsTheServiceAndSchedulesTheJob() {
        settings().edit().putString("account", passcode("0123456789abcdef")).apply();
        launch();
        choose(R.id.action_connect);
        runStartedService();
        JobScheduler scheduler = (JobScheduler) RuntimeEnvironment.getApplication().getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Pending jobs are cleared, so the only job left afterwards is the one hang-up scheduled.
        scheduler.cancelAll();

        // Hang-up clears "working" and sends another start intent; the service, run with it, stops
        // itself.
        choose(R.id.action_hangup);
        assertFalse(settings().getBoolean("working", true));
        PuffService service = runStartedService().get();
        assertTrue(shadowOf(service).isStoppedBySelf());
        assertNotNull(openMenu().findItem(R.id.action_connect));
        // The job that hang-up leaves pending has ID 1.
        assertEquals(1, scheduler.getAllPendingJobs().get(0).getId());
    }

    @Test
    public void scheduledJobRestartsTheServiceOnlyWhileWorking() {
        settings().edit().putString("account", passcode("0123456789abcdef")).putBoolean("working", true).apply();
        // The job service is built directly and onStartJob gets null parameters, as a scheduled
        // run would reach it.
        PuffJobService job = Robolectric.buildService(PuffJobService.class).create().get();
        // onStartJob returns false and, because "working" is true, starts PuffService, which sets
        // GlobeFunc.serviceRunning once it runs.
        assertFalse(job.onStartJob(null));
        assertTrue(runStartedService().get() != null && GlobeFunc.serviceRunning);

        // With "working" false the same job starts no service.
        settings().edit().putBoolean("working", false).apply();
        job.onStartJob(null);
        assertNull(app.getNextStartedService());
    }
}
