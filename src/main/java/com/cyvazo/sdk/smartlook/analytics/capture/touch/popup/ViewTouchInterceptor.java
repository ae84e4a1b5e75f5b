/*
 * Touch listener placed in front of a popup's existing interceptor. Every event goes through the
 * gesture detector and then on to the earlier listener, and detected gestures are passed straight
 * to the TouchListener.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.touch.popup;

import android.view.MotionEvent;
import android.view.View;

import com.cyvazo.sdk.smartlook.analytics.capture.touch.TouchGestureDetector;
import com.cyvazo.sdk.smartlook.analytics.capture.touch.ViewListener;
import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;

public final class ViewTouchInterceptor extends TouchGestureDetector implements View.OnTouchListener {

    private View.OnTouchListener delegate;
    private ViewListener.TouchListener listener;

    /**
     * Package-private, so in the shown code only PopupTouchInterceptor creates it; the delegate
     * may be null.
     */
    ViewTouchInterceptor(View.OnTouchListener delegate, ViewListener.TouchListener listener) {
        this.delegate = delegate;
        this.listener = listener;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        this.handleEvent(event);
        // With no delegate the result is false, meaning the event is not consumed; otherwise the
        // delegate's answer decides.
        return null != delegate && delegate.onTouch(view, event);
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
