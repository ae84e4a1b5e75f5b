/*
 * Request body for recording init, combining project and visitor ids, the writer host, the user
 * agent from a fresh EventInfo and the screen size.
 */
package com.cyvazo.sdk.smartlook.model;

import com.cyvazo.sdk.smartlook.settings.DeviceScreen;

public final class RecordingInitModel {
    private String vid, pid, source = "mobile", version = "0.1.5";
    private String writerHost, userAgent;
    private int deviceWidth, deviceHeight;

    public RecordingInitModel(String pid, String vid, String writerHost) {
        this.pid = pid;
        this.vid = vid;
        this.writerHost = writerHost;
        EventInfo eventInfo = new EventInfo();
        this.userAgent = eventInfo.userAgent;
        // Screen dimensions are cast to int, which drops any fractional part, so 1080.7 becomes
        // 1080.
        deviceWidth = (int) DeviceScreen.getScreenWidth();
        deviceHeight = (int) DeviceScreen.getScreenHeight();
    }
}
