// Stand-in for GMS GCM's GcmNetworkManager (no registry serves play-services-gcm): schedules
// periodic tasks in this process and runs each one every period by starting its GcmTaskService.
package com.google.android.gms.gcm;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class GcmNetworkManager {
    public static final int RESULT_SUCCESS = 0;

    private static GcmNetworkManager instance;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Schedules live only in this map and the main-thread Handler, so they end with the process,
     * unlike the library, which keeps them in Google Play services.
     */
    private final Map<String, Runnable> scheduled = new HashMap<>();

    private GcmNetworkManager(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized GcmNetworkManager getInstance(Context context) {
        if (instance == null) {
            instance = new GcmNetworkManager(context);
        }
        return instance;
    }

    /** Runs the task first one period from now, then every period. */
    public synchronized void schedule(Task task) {
        if (scheduled.containsKey(task.tag)) {
            if (!task.updateCurrent) {
                return;
            }
            handler.removeCallbacks(scheduled.remove(task.tag));
        }
        long periodMs = ((PeriodicTask) task).periodSeconds * 1000;
        Runnable run = new Runnable() {
            @Override
            public void run() {
                context.startService(new Intent(context, task.service)
                        .putExtra(GcmTaskService.EXTRA_TAG, task.tag));
                handler.postDelayed(this, periodMs);
            }
        };
        scheduled.put(task.tag, run);
        handler.postDelayed(run, periodMs);
    }

    public synchronized void cancelTask(String tag, Class<? extends GcmTaskService> service) {
        Runnable run = scheduled.remove(tag);
        if (run != null) {
            handler.removeCallbacks(run);
        }
    }
}
