// Stand-in for Firebase JobDispatcher (no registry serves it): hands job requests to its driver.
package com.firebase.jobdispatcher;

public class FirebaseJobDispatcher {
    public static final int CANCEL_RESULT_SUCCESS = 0;

    private final Driver driver;

    public FirebaseJobDispatcher(Driver driver) {
        this.driver = driver;
    }

    /** Cancels the job with this tag. */
    public int cancel(String tag) {
        return driver.cancel(tag);
    }
}
