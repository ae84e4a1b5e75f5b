/*
 * Screen-exit event that takes its id from entryTime and records pageUrl and the given duration,
 * then recomputes time from the session start.
 */
package com.cyvazo.sdk.smartlook.analytics.events.model;

import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;

import org.json.JSONObject;

public final class TimedViewEvent extends AnalyticsEvent {

    public TimedViewEvent(String name, String entryTime, String pageUrl, JSONObject properties, long duration) {
        super(name, properties);
        type = SCREEN_EVENT_TYPE_EXIT;
        this.id = entryTime;
        this.pageUrl = pageUrl;
        // There is no zero check here, so when the start time is 0 time equals the current epoch
        // milliseconds.
        time = System.currentTimeMillis() - LiveSessionManager.getStartTime();
        setDuration(duration);
    }
}
