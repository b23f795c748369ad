// Stand-in for GMS GCM's TaskParams (no registry serves play-services-gcm): what a task run is
// given.
package com.google.android.gms.gcm;

public class TaskParams {
    private final String tag;

    public TaskParams(String tag) {
        this.tag = tag;
    }

    public String getTag() {
        return tag;
    }
}
