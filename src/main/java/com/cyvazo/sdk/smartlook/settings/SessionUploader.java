package com.cyvazo.sdk.smartlook.settings;

import com.cyvazo.sdk.smartlook.analytics.SessionManager2;
import com.cyvazo.sdk.smartlook.analytics.capture.view.VideoRecorder;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;

public final class SessionUploader {

    public static void upload(boolean sendCompletedFilesOnly) {
        String sessionName = SessionManager2.getSessionName();
        EventTracker.closeAndFlush(true, sendCompletedFilesOnly, sessionName);
        SdkSettings.setSdkPlayUrl(null);
        SessionManager2.endSession();
        VideoRecorder.finishSession(sendCompletedFilesOnly, sessionName, true);
    }
}
