package com.cyvazo.sdk.smartlook.analytics.events2;

import android.graphics.Rect;

/**
 * A view or keyboard frame in screen pixels; SessionNormalizer rescales it in place to video
 * pixels. Callers decide what w and h hold: selector and keyboard frames keep width and height,
 * while the masking rects of VideoRecorder keep the right and bottom edges there.
 */
public final class Bounds {
    public int x;
    public int y;
    public int w;
    public int h;

    public Bounds() {
    }

    public Bounds(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    public Bounds(Bounds other) {
        this(other.x, other.y, other.w, other.h);
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getW() {
        return w;
    }

    public int getH() {
        return h;
    }

    /**
     * Reads w and h as width and height.
     */
    public Rect getRectangle() {
        return new Rect(x, y, x + w, y + h);
    }
}
