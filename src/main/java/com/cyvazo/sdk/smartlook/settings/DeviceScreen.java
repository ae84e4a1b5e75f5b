/*
 * Supplies screen metrics in pixels and dpi. initScreenSize records the display's real size from
 * an activity once, on API 17 and later; until then, and on older versions, the width and height
 * getters fall back to the system display metrics, and the other getters always read those metrics
 * directly.
 */
package com.cyvazo.sdk.smartlook.settings;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Build;

public abstract class DeviceScreen {

    /**
     * -1 marks that no real size has been recorded yet; both fields are set together, so one check
     * in initScreenSize covers both.
     */
    private static float screenWidth = -1;
    private static float screenHeight = -1;

    private DeviceScreen() {
    }

    public static void initScreenSize(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            if (screenWidth == -1 && screenHeight == -1) {
                Point point = new Point();
                activity.getWindowManager().getDefaultDisplay().getRealSize(point);
                screenWidth = point.x;
                screenHeight = point.y;
            }
        }
    }

    public static float getScreenWidth() {
        if (screenWidth == -1) {
            return Resources.getSystem().getDisplayMetrics().widthPixels;
        }

        return screenWidth;
    }

    public static float getScreenHeight() {
        if (screenHeight == -1) {
            return Resources.getSystem().getDisplayMetrics().heightPixels;
        }

        return screenHeight;
    }

    public static float getScreenDiagonal() {
        // Diagonal in pixels, e.g. 1080 x 1920 gives sqrt(1080² + 1920²) ≈ 2202.9.
        return (float) Math.hypot(getScreenWidth(), getScreenHeight());
    }

    public static float getXdpi() {
        return Resources.getSystem().getDisplayMetrics().xdpi;
    }

    public static float getYdpi() {
        return Resources.getSystem().getDisplayMetrics().ydpi;
    }

    public static int getOrientation() {
        return Resources.getSystem().getConfiguration().orientation;
    }
}
