// Stand-in for GMS GCM's Task (no registry serves play-services-gcm): a task for GcmNetworkManager
// to run in a GcmTaskService.
package com.google.android.gms.gcm;

public abstract class Task {
    public static final int NETWORK_STATE_ANY = 0;

    final String tag;
    final Class<? extends GcmTaskService> service;
    final boolean updateCurrent;

    Task(String tag, Class<? extends GcmTaskService> service, boolean updateCurrent) {
        this.tag = tag;
        this.service = service;
        this.updateCurrent = updateCurrent;
    }
}
