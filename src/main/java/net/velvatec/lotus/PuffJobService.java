package net.velvatec.lotus;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

/**
 * The job that PuffActivity schedules: it starts PuffService again under the same rule as
 * PuffActivity.startService, and then has no work left.
 */
public class PuffJobService extends JobService {
    @Override
    public boolean onStartJob(JobParameters params) {
        SharedPreferences store = getSharedPreferences("Settings", Context.MODE_PRIVATE);
        boolean working = store.getBoolean("working", false);
        String acc = store.getString("account", "");
        if (working && (GlobeFunc.checkPassword(acc) != null)) {
            Intent sl_service = new Intent(this, PuffService.class);
            sl_service.putExtra("working", true);
            startForegroundService(sl_service);
        }
        return false;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return false;
    }
}
