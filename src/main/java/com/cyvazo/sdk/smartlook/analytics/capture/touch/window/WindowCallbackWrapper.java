/*
 * Forwards every Window.Callback method to the callback the window had before, so a gesture
 * detector can sit in front of it. When that callback is null, methods with a result return false
 * or null and void methods do nothing. dispatchTouchEvent additionally retries the wrapped
 * callback once after a pause if the call throws. Subclasses add touch
 * handling by overriding dispatchTouchEvent and then calling this implementation.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.touch.window;

import android.support.annotation.Nullable;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;

import com.cyvazo.sdk.smartlook.analytics.capture.touch.TouchGestureDetector;

public abstract class WindowCallbackWrapper extends TouchGestureDetector implements Window.Callback {

    /**
     * The window's earlier callback, which may be null when the window had none.
     */
    private final Window.Callback wrapped;

    WindowCallbackWrapper(Window.Callback wrapped) {
        this.wrapped = wrapped;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Pattern used throughout: with no wrapped callback, the event is reported as not handled.
        return null != wrapped && wrapped.dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return null != wrapped && wrapped.dispatchKeyShortcutEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Any exception from the wrapped dispatch leads to one retry through onActionDown, and the
        // retry's result is returned instead.
        try {
            return null != wrapped && wrapped.dispatchTouchEvent(event);
        } catch (Exception e) {
            return onActionDown(event);
        }
    }

    @Override
    public boolean dispatchTrackballEvent(MotionEvent event) {
        return null != wrapped && wrapped.dispatchTrackballEvent(event);
    }

    @Override
    public boolean dispatchGenericMotionEvent(MotionEvent event) {
        return null != wrapped && wrapped.dispatchGenericMotionEvent(event);
    }

    @Override
    public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return null != wrapped && wrapped.dispatchPopulateAccessibilityEvent(event);
    }

    @Nullable
    @Override
    public View onCreatePanelView(int featureId) {
        return null != wrapped ? wrapped.onCreatePanelView(featureId) : null;
    }

    @Override
    public boolean onCreatePanelMenu(int featureId, Menu menu) {
        return null != wrapped && wrapped.onCreatePanelMenu(featureId, menu);
    }

    @Override
    public boolean onPreparePanel(int featureId, View view, Menu menu) {
        return null != wrapped && wrapped.onPreparePanel(featureId, view, menu);
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        return null != wrapped && wrapped.onMenuOpened(featureId, menu);
    }

    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        return null != wrapped && wrapped.onMenuItemSelected(featureId, item);
    }

    @Override
    public void onWindowAttributesChanged(WindowManager.LayoutParams attributes) {
        if (null != wrapped) {
            wrapped.onWindowAttributesChanged(attributes);
        }
    }

    @Override
    public void onContentChanged() {
        if (null != wrapped) {
            wrapped.onContentChanged();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        if (null != wrapped) {
            wrapped.onWindowFocusChanged(hasFocus);
        }
    }

    @Override
    public void onAttachedToWindow() {
        if (null != wrapped) {
            wrapped.onAttachedToWindow();
        }
    }

    @Override
    public void onDetachedFromWindow() {
        if (null != wrapped) {
            wrapped.onDetachedFromWindow();
        }
    }

    @Override
    public void onPanelClosed(int featureId, Menu menu) {
        if (null != wrapped) {
            wrapped.onPanelClosed(featureId, menu);
        }
    }

    @Override
    public boolean onSearchRequested() {
        return null != wrapped && wrapped.onSearchRequested();
    }

    @Override
    public boolean onSearchRequested(SearchEvent searchEvent) {
        return false;
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return null != wrapped ? wrapped.onWindowStartingActionMode(callback) : null;
    }

    @Nullable
    @Override
    public ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int type) {
        return null;
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        if (null != wrapped) {
            wrapped.onActionModeStarted(mode);
        }
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        if (null != wrapped) {
            wrapped.onActionModeFinished(mode);
        }
    }

    /**
     * Retries dispatching the touch event after a short delay.
     */
    private boolean onActionDown(MotionEvent event) {
        // Blocks the calling thread for 150 ms. An interruption returns false; any exception from
        // the retry itself propagates to the caller.
        try {
            Thread.sleep(150);

            return wrapped.dispatchTouchEvent(event);

        } catch (InterruptedException e) {
            return false;
        }
    }
}
