/*
 * Runs as a started-only service whose one piece of shared state is the flag
 * GlobeFunc.serviceRunning. The flag is set once the service is in the foreground, and cleared on
 * a stop request or on destruction.
 */
package net.velvatec.lotus;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with "working" true, it runs in the foreground; with "working" false, it stops.
 * GlobeFunc.serviceRunning tells PuffActivity's menu which of Connect and Hang up to show.
 */
public class PuffService extends Service {
    private static final String CHANNEL_ID = "lotus";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent.getBooleanExtra("working", false)) {
            NotificationManager manager = getSystemService(NotificationManager.class);
            // The channel must exist before a notification can be built on CHANNEL_ID, and
            // creating it again on later starts does no harm.
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            Notification notification = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setContentTitle(getString(R.string.service_running))
                    .build();
            // After startForegroundService, as PuffJobService calls it, the service has to enter
            // the foreground promptly or the system stops the app.
            startForeground(1, notification);
            GlobeFunc.serviceRunning = true;
        } else {
            GlobeFunc.serviceRunning = false;
            stopSelf();
        }
        // The system does not recreate the service after killing it, so restarting is left to the
        // scheduled job.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Clearing the flag here too resets it however the service ends, including when the system
        // destroys it.
        GlobeFunc.serviceRunning = false;
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
