/*
 * Stores an orientation value and its creation time; SessionNormalizer treats any nonzero
 * orientation as landscape and rebases the time against the session start.
 */
package com.cyvazo.sdk.smartlook.analytics.events2;

public final class OrientationEvent {
    public long time;
    public int orientation;

    public OrientationEvent(long createdAt, int orientation) {
        this.time = createdAt;
        this.orientation = orientation;
    }

    @Override
    public String toString() {
        return "OrientationEvent{" +
                "createdAt=" + time +
                ", orientation=" + orientation +
                '}';
    }
}
