// Stand-in for Firebase JobDispatcher's JobService (no registry serves it): the service a job
// runs in. Each start of the service runs the job once; the app schedules none through the
// dispatcher.
package com.firebase.jobdispatcher;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class JobService extends Service {
    /** Runs the job; true while work it started goes on after it returns. */
    public abstract boolean onStartJob(JobParameters job);

    /** Called when the job is stopped before it ends; true to run it again later. */
    public abstract boolean onStopJob(JobParameters job);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String tag = getClass().getName();
        if (!onStartJob(() -> tag)) {
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
