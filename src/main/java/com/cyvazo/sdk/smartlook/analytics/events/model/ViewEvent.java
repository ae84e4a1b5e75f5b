package com.cyvazo.sdk.smartlook.analytics.events.model;

import com.cyvazo.sdk.smartlook.analytics.SessionManager2;

import org.json.JSONObject;

public final class ViewEvent extends AnalyticsEvent {

    public ViewEvent(String name, String entryTime, String pageUrl, JSONObject properties, long duration) {
        super(name, properties);
        type = SCREEN_EVENT_TYPE;
        this.id = entryTime;
        this.pageUrl = pageUrl;
        time = SessionManager2.getStartTime() == 0 ? 0 : System.currentTimeMillis() - SessionManager2.getStartTime();
        setDuration(duration);
    }
}
