/*
 * Common type for hooks that attach a TouchListener to a touch source and report the outcome as an
 * int code.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.touch;

import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;

public abstract class ViewListener {

    /**
     * Receives gesture results; the shown detectors forward their four abstract callbacks here one
     * to one.
     */
    public interface TouchListener {
        void onTap(MultiTouchEvent event);
        void onScroll(MultiTouchEvent event);
        void onPointerDown(MultiTouchEvent event);
        void onRelease(MultiTouchEvent event);
    }

    /**
     * Returns 0 when the listener was attached, 1 when one is already attached
     * and 2 when attaching failed.
     */
    public abstract int intercept(TouchListener listener);
}
