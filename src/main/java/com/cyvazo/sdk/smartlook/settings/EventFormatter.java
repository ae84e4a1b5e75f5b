/*
 * Turns the SDK's capture records into short readable text and logs the capture steps through
 * Logger. TrafficInterceptor logs each request the SDK sends and the answer it gets.
 */
package com.cyvazo.sdk.smartlook.settings;

import android.view.View;

import com.cyvazo.sdk.smartlook.analytics.capture.view.VideoSize;
import com.cyvazo.sdk.smartlook.analytics.events2.Bounds;
import com.cyvazo.sdk.smartlook.analytics.events2.MultiTouchEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.SelectorEvent;
import com.cyvazo.sdk.smartlook.analytics.events2.TouchPoint;

import java.io.IOException;
import java.util.Locale;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

public final class EventFormatter {

    private static final String TAG = "SdkCapture";

    private EventFormatter() {
    }

    public static String format(Bounds bounds) {
        return bounds == null ? "[no bounds]" : "[x=" + bounds.x + ", y=" + bounds.y + ", w=" + bounds.w + ", h=" + bounds.h + "]";
    }

    public static String format(TouchPoint touch) {
        return "[id=" + touch.id + ", x=" + touch.x + ", y=" + touch.y + "]";
    }

    public static String format(SelectorEvent selector) {
        return selector == null ? "[no selector]" : "[" + selector.type + " " + selector.vc_class_name + "/" + selector.instance_class_name
                + " " + selector.selector_name + " " + format(selector.view_frame) + "]";
    }

    public static String format(VideoSize size) {
        return size.getWidth() + "x" + size.getHeight();
    }

    /**
     * Binary units with one decimal, e.g. 1536 gives "1.5 KB".
     */
    public static String formatBytes(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        int unit = (int) (Math.log(bytes) / Math.log(1024));
        return String.format(Locale.US, "%.1f %sB", bytes / Math.pow(1024, unit), "KMGTPE".charAt(unit - 1));
    }

    public static void logException(Exception e, Class<?> source) {
        Logger.log(TAG, source.getSimpleName() + ": " + e);
    }

    public static void logKeyboardEvent(String state, Bounds bounds) {
        Logger.log(TAG, "Keyboard " + state + " " + format(bounds));
    }

    /**
     * Status is the ViewListener code: 0 attached, 1 already attached, 2 failed, 3 no listener.
     */
    public static void logListenerStatus(int status, View view) {
        String[] names = {"attached", "already attached", "failed", "no listener"};
        String name = status >= 0 && status < names.length ? names[status] : String.valueOf(status);
        Logger.log(TAG, "Touch listener " + name + " on " + (view == null ? "no view" : view.getClass().getSimpleName()));
    }

    /**
     * Status is KeyboardVisibility.observe's code: 0 observing, 1 no activity, 2 soft input mode
     * not watched, 3 no content view.
     */
    public static void logObserver(int status) {
        Logger.log(TAG, "Keyboard observer status " + status);
    }

    public static void logStorage(long folderSize, long freeStorage, float percentageUsed, boolean hasEnoughStorage) {
        Logger.log(TAG, "Sessions folder " + formatBytes(folderSize) + " of " + formatBytes(freeStorage)
                + " free (" + percentageUsed + "%), storage " + (hasEnoughStorage ? "ok" : "too low"));
    }

    public static void logTouch(String gesture, MultiTouchEvent touch) {
        StringBuilder points = new StringBuilder();
        for (TouchPoint point : touch.touches) {
            points.append(format(point));
        }
        Logger.log(TAG, gesture + " at " + touch.time + " " + points);
    }

    /**
     * Network interceptor: logs method and URL of each request, then the status and time of its
     * answer, and hands the answer on unchanged.
     */
    public static final class TrafficInterceptor implements Interceptor {

        @Override
        public Response intercept(Chain chain) throws IOException {
            Request request = chain.request();
            long start = System.currentTimeMillis();
            Logger.log("SdkTraffic", "--> " + request.method() + " " + request.url());
            Response response = chain.proceed(request);
            Logger.log("SdkTraffic", "<-- " + response.code() + " " + request.url() + " (" + (System.currentTimeMillis() - start) + " ms)");
            return response;
        }
    }
}
