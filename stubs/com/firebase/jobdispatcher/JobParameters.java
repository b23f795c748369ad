// Stand-in for Firebase JobDispatcher's JobParameters (no registry serves it): what a job run is
// given.
package com.firebase.jobdispatcher;

public interface JobParameters {
    /** The tag the job is known by, the one FirebaseJobDispatcher.cancel takes. */
    String getTag();
}
