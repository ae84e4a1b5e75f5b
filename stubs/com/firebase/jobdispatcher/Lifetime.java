// Stand-in for Firebase JobDispatcher's Lifetime (com.firebase.jobdispatcher), which no registry
// serves. The stand-in keeps jobs in memory, so every job lasts until the process ends.
package com.firebase.jobdispatcher;

public final class Lifetime {
    public static final int UNTIL_NEXT_BOOT = 1;
    public static final int FOREVER = 2;

    private Lifetime() {
    }
}
