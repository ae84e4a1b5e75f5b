package com.cyvazo.sdk.smartlook.analytics.events2;

/**
 * Where and when a click landed, in screen pixels and epoch millis; SelectorBuilder hit tests it.
 */
public final class TouchPosition {
    private final int x;
    private final int y;
    private final long time;

    public TouchPosition(int x, int y, long time) {
        this.x = x;
        this.y = y;
        this.time = time;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }
}
