/*
 * Chooses a touch hook for each given view: a WindowTouchDetector when a Window can be found for
 * it, otherwise a PopupTouchInterceptor when a PopupWindow can be found. The result stays the same
 * length as the input and in the same order.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.touch;

import android.view.View;
import android.view.Window;
import android.widget.PopupWindow;

import com.cyvazo.sdk.smartlook.analytics.capture.touch.popup.PopupTouchInterceptor;
import com.cyvazo.sdk.smartlook.analytics.capture.touch.window.WindowTouchDetector;
import com.cyvazo.sdk.smartlook.settings.ReflectionHelper;

import java.util.ArrayList;
import java.util.List;

public abstract class ViewScanner {

    /**
     * Private constructor, so the class serves only its static method.
     */
    private ViewScanner() {
    }

    public static List<ViewListener> wrap(List<View> views) {
        final List<ViewListener> viewTouchDetectorList = new ArrayList<>();

        for (View view : views) {
            final Window window = ReflectionHelper.findWindow(view);

            if (null != window) {
                viewTouchDetectorList.add(new WindowTouchDetector(window));
                continue;
            }

            final PopupWindow popupWindow = ReflectionHelper.findPopupWindow(view);

            if (null != popupWindow) {
                viewTouchDetectorList.add(new PopupTouchInterceptor(popupWindow));
                continue;
            }

            // A null entry keeps positions aligned with the input list for views that have neither
            // kind of window.
            viewTouchDetectorList.add(null);
        }

        return viewTouchDetectorList;
    }
}
