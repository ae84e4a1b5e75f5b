/*
 * Attaches a TouchListener to a window by replacing the window's callback with a
 * TouchWindowCallback that wraps the old one.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.touch.window;

import android.view.Window;

import com.cyvazo.sdk.smartlook.analytics.capture.touch.ViewListener;

public final class WindowTouchDetector extends ViewListener {

    private Window window;

    public WindowTouchDetector(Window window) {
        this.window = window;
    }

    @Override
    public final int intercept(TouchListener listener) {
        final Window.Callback callback = window.getCallback();

        // Returns 1 when a TouchWindowCallback is already installed, so wrappers never stack and
        // the new listener is not attached; this method never returns 2.
        if (!(callback instanceof TouchWindowCallback)) {
            window.setCallback(new TouchWindowCallback(callback, listener));
        } else {
            return 1;
        }

        return 0;
    }
}
