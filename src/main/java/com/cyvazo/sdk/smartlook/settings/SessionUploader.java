/*
 * Closes the live session: reads its name once, flushes events under that name, clears the play
 * URL, ends the session, then finishes the video recorder for the same name with the same flag.
 */
package com.cyvazo.sdk.smartlook.settings;

import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;
import com.cyvazo.sdk.smartlook.analytics.capture.view.VideoRecorder;
import com.cyvazo.sdk.smartlook.analytics.events.EventTracker;

public final class SessionUploader {

    public static void upload(boolean sendCompletedFilesOnly) {
        String sessionName = LiveSessionManager.getSessionName();
        EventTracker.closeAndFlush(true, sendCompletedFilesOnly, sessionName);
        SdkSettings.setSdkPlayUrl(null);
        LiveSessionManager.endSession();
        VideoRecorder.finishSession(sendCompletedFilesOnly, sessionName, true);
    }
}
