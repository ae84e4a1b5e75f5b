/*
 * Window callback that observes touches. Each event goes through the gesture detector first and
 * then on to the wrapped callback, and detected gestures are passed straight to the TouchListener.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.touch.window;

import android.view.MotionEvent;
import android.view.Window;

import com.cyvazo.sdk.smartlook.analytics.capture.touch.ViewListener;
import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;

public final class TouchWindowCallback extends WindowCallbackWrapper implements Window.Callback {

    private ViewListener.TouchListener listener;

    TouchWindowCallback(Window.Callback wrapped, ViewListener.TouchListener listener) {
        super(wrapped);

        this.listener = listener;
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        // Detection runs before dispatch, so the gesture is recorded even if the wrapped dispatch
        // throws; the wrapped result alone decides whether the event counts as handled.
        this.handleEvent(event);

        return super.dispatchTouchEvent(event);
    }

    @Override
    protected final void onTap(MultiTouchEvent event) {
        listener.onTap(event);
    }

    @Override
    protected final void onScroll(MultiTouchEvent event) {
        listener.onScroll(event);
    }

    @Override
    protected final void onPointerDown(MultiTouchEvent event) {
        listener.onPointerDown(event);
    }

    @Override
    protected final void onRelease(MultiTouchEvent event) {
        listener.onRelease(event);
    }
}
