/*
 * Display check behind SessionInstance.canRecord: screens can be captured only while the device
 * shows them on a display.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.display;

import android.content.Context;
import android.hardware.display.DisplayManager;
import android.view.Display;

import com.cyvazo.sdk.smartlook.settings.ContextHolder;

public final class DisplayCapture {

    private DisplayCapture() {
    }

    /**
     * Returns the device's displays when there are at least minDisplays of them, otherwise null.
     */
    public static Display[] getDisplays(int minDisplays) {
        DisplayManager displayManager = (DisplayManager) ContextHolder.getContext().getSystemService(Context.DISPLAY_SERVICE);
        Display[] displays = displayManager == null ? null : displayManager.getDisplays();
        return displays != null && displays.length >= minDisplays ? displays : null;
    }
}
