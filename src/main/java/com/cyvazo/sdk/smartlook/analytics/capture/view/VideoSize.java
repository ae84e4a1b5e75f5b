/*
 * Holds a mutable width and height, and derives a video size by scaling the ratio of the last
 * captured decor size to the device screen size by 200 in each dimension.
 */
package com.cyvazo.sdk.smartlook.analytics.capture.view;

import com.cyvazo.sdk.smartlook.analytics.capture.CaptureState;
import com.cyvazo.sdk.smartlook.settings.DeviceScreen;
import com.cyvazo.sdk.smartlook.settings.EventFormatter;
import com.cyvazo.sdk.smartlook.settings.Logger;

public class VideoSize {

    private static final String TAG = "d";

    private int width;
    private int height;

    public VideoSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public static VideoSize fromScreen() {
        float widthRatio = CaptureState.lastDecorSize.x / DeviceScreen.getScreenWidth();
        float heightRatio = CaptureState.lastDecorSize.y / DeviceScreen.getScreenHeight();
        int maxWidth = 200;
        // Both dimensions use the same 200 multiplier, so a decor that matches the screen exactly
        // gives 200 by 200. The int casts truncate toward zero.
        VideoSize videoSize = new VideoSize((int) (widthRatio * maxWidth), (int) (heightRatio * maxWidth));
        Logger.logV(TAG, "Max video size: " + EventFormatter.format(videoSize));
        return videoSize;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

}
