/*
 * Event built exactly like the base event but tagged with the internal error type.
 */
package com.cyvazo.sdk.smartlook.analytics.events.model;

import org.json.JSONObject;

public final class ErrorEvent extends AnalyticsEvent {

    public ErrorEvent(String eventName, JSONObject properties) {
        super(eventName, properties);
        type = INTERNAL_ERROR_EVENT_TYPE;
    }
}
