package com.cyvazo.sdk.smartlook.analytics.events.model;

import org.json.JSONObject;

/**
 * An event whose type is the state it reports, such as a selector's "click" or "focus".
 */
public final class StateEvent extends AnalyticsEvent {

    public StateEvent(String name, String state, JSONObject properties) {
        super(name, properties);
        type = state;
    }
}
