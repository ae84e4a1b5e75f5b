/*
 * Holds a mutable list of analytics events so that a cached batch can be sent as one request body,
 * either to EventReporter or to the screenshot endpoint.
 */
package com.cyvazo.sdk.smartlook.model;

import com.cyvazo.sdk.smartlook.analytics.events.model.AnalyticsEvent;

import java.util.ArrayList;

public final class EventBatch {

    public ArrayList<AnalyticsEvent> events;

    public EventBatch(ArrayList<AnalyticsEvent> events) {
        this.events = events;
    }

    @Override
    public String toString() {
        return "EventsModel{" +
                "events=" + events +
                '}';
    }
}
