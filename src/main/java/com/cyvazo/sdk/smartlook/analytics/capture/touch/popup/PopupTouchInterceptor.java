/*
 * Attaches a TouchListener to a PopupWindow. It reads the popup's current interceptor from the
 * field named mTouchInterceptor, wraps it in a ViewTouchInterceptor, and installs the wrapper
 * through setTouchInterceptor.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.touch.popup;

import android.view.View;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.capture.touch.ViewListener;
import com.cyvazo.sdk.smartlook.settings.ViewFieldReader;

public final class PopupTouchInterceptor extends ViewListener {

    private PopupWindow popupWindow;

    public PopupTouchInterceptor(PopupWindow popupWindow) {
        this.popupWindow = popupWindow;
    }

    @Override
    public final int intercept(TouchListener listener) {

        // get current interceptor, if that fails give up
        final View.OnTouchListener interceptor;
        try {
            interceptor = getInterceptor();
        } catch (Exception e) {
            // When the field cannot be read, nothing is changed and the code is 2.
            return 2;
        }

        // An interceptor that is already a ViewTouchInterceptor is left in place, so wrappers
        // never stack and the new listener is not attached.
        if (!(interceptor instanceof ViewTouchInterceptor)) {
            setInterceptor(new ViewTouchInterceptor(interceptor, listener));
        } else {
            return 1;
        }

        return 0;
    }

    private void setInterceptor(View.OnTouchListener interceptor) {
        this.popupWindow.setTouchInterceptor(interceptor);
    }

    private View.OnTouchListener getInterceptor()
            throws NoSuchFieldException, IllegalAccessException {
        return (View.OnTouchListener) ViewFieldReader.getFieldValue("mTouchInterceptor", this.popupWindow);
    }
}
