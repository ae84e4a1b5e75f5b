package com.cyvazo.sdk.smartlook.analytics.events2;

/**
 * One pointer of a MultiTouchEvent in screen pixels; SessionNormalizer rescales x and y in place
 * to video pixels.
 */
public final class TouchPoint {
    public int x;
    public int y;
    public int id;

    public TouchPoint(int x, int y, int id) {
        this.x = x;
        this.y = y;
        this.id = id;
    }
}
