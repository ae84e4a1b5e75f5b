package com.cyvazo.sdk.smartlook.analytics.events2;

import java.util.List;

/**
 * Time is epoch millis until normalization makes it video-relative.
 */
public final class MultiTouchEvent {

    public long time;
    public List<TouchPoint> touches;

    // Timestamp is an actual milliseconds from the epoch
    public MultiTouchEvent(List<TouchPoint> touches) {
        this.time = System.currentTimeMillis();
        this.touches = touches;
    }
}
