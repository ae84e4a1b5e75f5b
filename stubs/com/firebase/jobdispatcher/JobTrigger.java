// Stand-in for Firebase JobDispatcher's JobTrigger (com.firebase.jobdispatcher), which no
// registry serves: an execution window, in seconds from when the job is scheduled.
package com.firebase.jobdispatcher;

public final class JobTrigger {
    final int windowStart;
    final int windowEnd;

    JobTrigger(int windowStart, int windowEnd) {
        this.windowStart = windowStart;
        this.windowEnd = windowEnd;
    }
}
