// Stand-in for Firebase JobDispatcher's Google Play driver (no registry serves it). The app
// schedules no job through it, so there is never one to cancel.
package com.firebase.jobdispatcher;

import android.content.Context;

public class GooglePlayDriver implements Driver {
    public GooglePlayDriver(Context context) {
    }

    @Override
    public int cancel(String tag) {
        return FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS;
    }
}
