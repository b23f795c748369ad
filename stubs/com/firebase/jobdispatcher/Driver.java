// Stand-in for Firebase JobDispatcher (no registry serves it): the driver that keeps the
// scheduled jobs.
package com.firebase.jobdispatcher;

public interface Driver {
    /** Cancels the job with this tag; returns FirebaseJobDispatcher.CANCEL_RESULT_SUCCESS. */
    int cancel(String tag);
}
