// Stand-in for Firebase JobDispatcher's Constraint (com.firebase.jobdispatcher), which no registry
// serves. The stand-in dispatcher keeps a job's constraints but does not watch the network,
// charging or idle state: a job runs when its trigger says.
package com.firebase.jobdispatcher;

public final class Constraint {
    public static final int ON_UNMETERED_NETWORK = 1;
    public static final int ON_ANY_NETWORK = 1 << 1;
    public static final int DEVICE_CHARGING = 1 << 2;
    public static final int DEVICE_IDLE = 1 << 3;

    private Constraint() {
    }
}
