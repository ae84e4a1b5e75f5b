/*
 * Screen-entry event that takes its id from entryTime and records pageUrl and the given duration.
 */
package com.cyvazo.sdk.smartlook.analytics.events.model;

import com.cyvazo.sdk.smartlook.analytics.LiveSessionManager;

import org.json.JSONObject;

public final class ViewEvent extends AnalyticsEvent {

    public ViewEvent(String name, String entryTime, String pageUrl, JSONObject properties, long duration) {
        super(name, properties);
        type = SCREEN_EVENT_TYPE;
        this.id = entryTime;
        this.pageUrl = pageUrl;
        // Recomputes time after the base constructor with the same rule: 0 when no start time is
        // known, otherwise the elapsed milliseconds.
        time = LiveSessionManager.getStartTime() == 0 ? 0 : System.currentTimeMillis() - LiveSessionManager.getStartTime();
        setDuration(duration);
    }
}
