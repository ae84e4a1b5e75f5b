/*
 * Event whose type is set to the error constant and whose value is the "crash_report" string from
 * the properties when present.
 */
package com.cyvazo.sdk.smartlook.analytics.events.model;

import org.json.JSONObject;

public final class CustomEvent extends AnalyticsEvent {

    public CustomEvent(String eventName, JSONObject properties) {
        super(eventName, properties);
        type = ERROR_EVENT_TYPE;

        // Any failure here, such as a missing key or null properties, leaves value null.
        try {
            value = properties.getString("crash_report");
        } catch (Exception e) {
        }
    }
}
