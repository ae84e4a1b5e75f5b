// Stand-in for Firebase JobDispatcher's Trigger (com.firebase.jobdispatcher), which no registry
// serves.
package com.firebase.jobdispatcher;

public final class Trigger {

    private Trigger() {
    }

    /** A window of seconds from now in which the job runs. */
    public static JobTrigger executionWindow(int windowStart, int windowEnd) {
        if (windowStart < 0) {
            throw new IllegalArgumentException("Window start can't be less than 0");
        } else if (windowEnd < windowStart) {
            throw new IllegalArgumentException("Window end can't be less than window start");
        }
        return new JobTrigger(windowStart, windowEnd);
    }
}
